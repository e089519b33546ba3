/*
 * Supplies inert defaults that the rotor overrides: particleOK false, collision time 0 with code
 * 0, a null grid, zero pressure, and empty collide, draw and evolve.
 */
package egan.physics;

import java.awt.Color;
import java.awt.Graphics;

public class Particle2Dwall implements Particle2Dcollidable {

  public boolean particleOK(Particle2D p){
    return false;
  }

  public double collisionTime(Particle2D p, double ms){
    return 0;
  }
  public int collisionCode(){
    return 0;
  }
  public void collide(Particle2D p, int cc){}

  public boolean[][] markWallOnGrid(Particle2Dbin dbin){
    return null;
  }
  public void draw(Graphics g, Color[] surfaceColors, int x0, int y0, double ppm){}
  public void evolve(double deltat){}
  public double getAveragePressure(double z){
    return 0;
  }
}
