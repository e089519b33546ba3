/*
 * Tests Particle2D's contact-time prediction, elastic collisions and evolution under a constant
 * acceleration, each with numbers small enough to check by hand.
 */
package egan.physics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Particle2DTest
{
    /**
     * Radius 0.5 with the given mass, position and velocity, both flags off.
     */
    static Particle2D p(double m, double x, double y, double vx, double vy)
    {
        return new Particle2D(0,m,0.5,x,y,vx,vy,false,false);
    }

    @Test
    void collisionTimeIsFirstContact()
    {
        // Centres 3 apart, radii summing to 1, closing at speed 1
        assertEquals(2.0,p(1,0,0,1,0).collisionTime(p(1,3,0,0,0),10),1e-12);
    }

    @Test
    void separatingOrMissingParticlesNeverCollide()
    {
        // The first moves away. The second passes 1.5 off-axis, more than the summed radii of 1,
        // so it never touches.
        assertEquals(Double.POSITIVE_INFINITY,p(1,0,0,-1,0).collisionTime(p(1,3,0,0,0),10));
        assertEquals(Double.POSITIVE_INFINITY,p(1,0,0,1,0).collisionTime(p(1,3,1.5,0,0),10));
    }

    @Test
    void elasticCollisionKeepsMomentumAndEnergy()
    {
        // Centres 1 apart, just touching, along the unit direction (0.6,0.8), with unequal masses,
        // so the collision changes both velocity components.
        Particle2D a = p(1,0,0,1,0.2), b = p(3,0.6,0.8,-0.5,0);
        double px = a.XMomentum()+b.XMomentum(), py = a.YMomentum()+b.YMomentum();
        double e = a.kineticEnergy()+b.kineticEnergy();
        a.collide(b,0);
        assertEquals(px,a.XMomentum()+b.XMomentum(),1e-12);
        assertEquals(py,a.YMomentum()+b.YMomentum(),1e-12);
        assertEquals(e,a.kineticEnergy()+b.kineticEnergy(),1e-12);
        // Checks that the collision really changed a velocity, so a collision that did nothing
        // cannot pass.
        assertNotEquals(1.0,a.vx);
    }

    @Test
    void nonInertialEvolveRefreshesSpeedAndBinMaxV()
    {
        // The two extra values (0,1) act as an acceleration: after one unit, velocity (1,1) gives
        // speed sqrt 2 and kinetic energy 1 at mass 1.
        Particle2D p = new Particle2D(0,1,0.1,0,0,1,0,0,1,false,false);
        Particle2Dbin bin = new Particle2Dbin(new Particle2D[] {p},1,new Particle2Dwall[0],0,
                0.1,1,-5,5,-5,5);
        p.evolve(1);
        assertEquals(Math.sqrt(2),p.speed(),1e-12);
        assertEquals(1.0,p.kineticEnergy(),1e-12);
        p.evolve(1);
        assertEquals(2.0,bin.getMaxV(),1e-12);
    }
}
