/*
 * Models a spinning annular rotor of radial vanes that particles bounce off in a 2D gas
 * simulation; each vane is cut into radial segments by holes. Each vane face is side 0 (black,
 * facing clockwise) or side 1 (white, facing counterclockwise) and has its own thermal energy
 * store, which sets how hard that face kicks particles. collisionTime predicts the next face
 * contact and stores the code 2*vane+side in cc, which collisionCode returns and which collide and
 * collideNonthermal take as input; both change the particle velocity and rotorAV. evolve advances
 * the rotor angle, moves heat from white to black and applies friction. vaneC and vaneS must be
 * refreshed by setVanePhases whenever rotorPhase changes.
 */
package egan.physics;

import java.awt.Color;
import java.awt.Graphics;

public class Particle2DrotorWall extends Particle2Dwall {

  //rotor params
  public double wcx,wcy,minRad,maxRad,diameter;
  public int rotorSegCount;
  public int rotorHoleCount;
  public double rotorHoleSize;
  /**
   * Radial start and end of each segment; every vane shares the same segments, with gaps of
   * rotorHoleSize between them.
   */
  public double[] rotorSegL, rotorSegH;
  public int rotorVanes;
  /**
   * rotorAV is the angular velocity, positive counterclockwise, since rotorPhase grows by
   * rotorAV*deltat; rotorParticleMass is the face mass M used in collide.
   */
  public double rotorPhase,rotorAV,vaneAngle,cosVaneAngle,rotorMass,rotorParticleMass,rotorI;
  public double[] vanePhases,vaneC,vaneS; // arrays for speed
  /**
   * thermalFlux is energy per unit time moved from white to black in evolve; minTherm is the floor
   * for white.
   */
  public double blackThermal,whiteThermal,thermalFlux,minTherm;
  public double rotorFriction;
  /**
   * A friction of 0 disables friction, and 1.0 stops the rotor completely.
   */
  public boolean hasFriction,infiniteFriction;

  public double minRadSq,maxRadSq;

  /**
   * Set by collisionTime: -1 for no face contact, otherwise 2*vane+side.
   */
  int cc=0; //collision code

  public static final int histogramBins = 20;
  /**
   * Row 0 is black and row 1 is white, binned by contact radius; amHist gains one extra bin for
   * friction losses.
   */
  public double[][] collisionsHist, momentumHist, diffHist, amHist;


//  CONSTRUCTOR-----------------------------------------------------------

  public Particle2DrotorWall(double wcx, double wcy, double minRad, double maxRad,
          int rotorHoleCount, double rotorHoleSize, int rotorVanes, double rotorPhase,
          double rotorAV, double rotorDensity, double rotorParticleMass,
          double blackThermal, double thermalFlux, double rotorFriction) {

    this.wcx=wcx; this.wcy=wcy;
    this.minRad=minRad;
    this.maxRad=maxRad;
    this.rotorHoleCount=rotorHoleCount;
    this.rotorHoleSize=rotorHoleSize;
    this.rotorVanes=rotorVanes;
    this.rotorPhase=rotorPhase;
    this.rotorAV=rotorAV;
    this.rotorParticleMass=rotorParticleMass;
    this.rotorFriction=rotorFriction;
    hasFriction = rotorFriction != 0.0;
    infiniteFriction = rotorFriction == 1.0;

    minRadSq=minRad*minRad; maxRadSq=maxRad*maxRad;

    //SPLITTING UP THE ROTOR RADIUS INTO ROWS
    this.rotorSegCount=rotorHoleCount+1;
    rotorSegL = new double[rotorSegCount];
    rotorSegH = new double[rotorSegCount];
    // Example: minRad 1, maxRad 5 and one hole of size 1 give two segments of length 1.5, at
    // [1,2.5] and [3.5,5].
    double rotorSegSize =
            (maxRad-minRad - rotorHoleCount*rotorHoleSize) / rotorSegCount;
    double rotorSegStep = rotorSegSize + rotorHoleSize;
    double rotorArea=0;
    for (int i=0; i<rotorSegCount; i++) {
      rotorSegL[i] = minRad + rotorSegStep * i;
      rotorSegH[i] = rotorSegL[i] + rotorSegSize;
      // Sums the vane length over all vanes, so 4 vanes here give 12; the mass, thermal stores and
      // flux scale with it.
      rotorArea += rotorVanes * (rotorSegH[i] - rotorSegL[i]) ;
    }
    rotorMass = rotorDensity * rotorArea;
    this.blackThermal = this.whiteThermal = blackThermal * rotorArea / 2;
    minTherm = whiteThermal / 2; //never let white thermal energy go lower than this
    this.thermalFlux = thermalFlux*rotorArea;

    rotorI=0;
    for (int i=0; i<rotorSegCount; i++) {
      // Each segment is a thin rod about the centre with an equal share of the mass:
      // m/3*(L²+LH+H²).
      rotorI += rotorMass/3 / rotorSegCount *
              (rotorSegL[i]*rotorSegL[i] + rotorSegH[i]*rotorSegH[i]
                                         + rotorSegL[i]*rotorSegH[i]);
    }
    if(rotorHoleSize==0) {
      // Without holes this is the single-rod formula over the whole span.
      rotorI=rotorMass/3*(minRadSq+maxRadSq+minRad*maxRad);
    } //deal with roundoff error here

    diameter=2*maxRad;
    // Example: 4 vanes give a vaneAngle of π/2.
    vaneAngle=2*Math.PI/rotorVanes;
    cosVaneAngle=Math.cos(vaneAngle);
    vanePhases=new double[rotorVanes];
    vaneC=new double[rotorVanes];
    vaneS=new double[rotorVanes];
    setVanePhases();

    collisionsHist = new double[2][histogramBins];
    momentumHist = new double[2][histogramBins];
    diffHist = new double[2][histogramBins];
    amHist = new double[2][histogramBins + (hasFriction?1:0)];
  }

  /**
   * Recomputes every vane angle from rotorPhase; the collision code reads only the cached cos and
   * sin values.
   */
  void setVanePhases(){
    double theta,c,s;
    for (int i=0; i<rotorVanes; i++) {
      theta=rotorPhase+i*vaneAngle;
      c=Math.cos(theta); s=Math.sin(theta);
      vanePhases[i]=theta;
      vaneC[i]=c; vaneS[i]=s;
    }
  }

  public boolean withinOuterCircle(double x, double y){
    double dx=x-wcx, dy=y-wcy;
    return dx*dx+dy*dy <= maxRadSq;
  }

  public boolean withinInnerCircle(double x, double y){
    double dx=x-wcx, dy=y-wcy;
    return dx*dx+dy*dy <= minRadSq;
  }

//  COLLISION HANDLERS---------------------------------------------

  public boolean particleOK(Particle2D p) {
    double slop=1.05; //additional safety
    double dx=p.x-wcx, dy=p.y-wcy, r=Math.sqrt(dx*dx+dy*dy);
    if(r>maxRad+slop*p.radius || r<minRad-slop*p.radius) return true; //outside the rotor annulus
    for (int i=0; i<rotorVanes; i++) {
      // Rejects a particle inside the widened annulus that lies within 1.05 radii, perpendicular
      // to the line, of any vane line.
      if(Math.abs(-vaneS[i]*dx + vaneC[i]*dy) <= slop*p.radius) return false;
    }
    return true;
  }

  /**
   * Returns 0 with cc set when p already touches a face and is moving into it, a later
   * face-contact time with cc set, an outer-circle entry time with cc left at -1, or positive
   * infinity.
   */
  public double collisionTime(Particle2D p, double tMax) {
    cc= -1;
    double slop=.001;
    double dx=p.x-wcx, dy=p.y-wcy, r=Math.sqrt(dx*dx+dy*dy) ;
    double vx=p.vx, vy=p.vy;
    double vsq=vx*vx+vy*vy, cp=vy*dx-vx*dy;
    double alpha, beta;
    double t1,s;

    //case 0: outer circle
    double rSq=(maxRad+p.radius) * (maxRad+p.radius);
    // Solves |d+vt| = maxRad+radius, so t = (alpha ∓ sqrt(det))/vsq; a negative det means the path
    // misses the circle, and t3 is the exit time.
    double det = rSq*vsq - cp*cp;
    if (det<0) return Double.POSITIVE_INFINITY;
    s=Math.sqrt(det);
    alpha=-vx*dx-vy*dy; beta=s;
    double t0 = (alpha - beta) / vsq, t3= (alpha + beta) / vsq;
    if (t0 > tMax) return Double.POSITIVE_INFINITY;
    if (t3 < 0) return Double.POSITIVE_INFINITY;
    if (t0 > slop) return t0;//outside outer wall
    //in, now look at vanes

    //case 1: touching a vane
    int vaneNum=-1, i=-1; //find which gap we are in
    for(i=0; i<rotorVanes; i++){
      // Picks the first vane whose direction lies within vaneAngle of the particle direction,
      // because the cosine of the angle between them is (d·u)/r.
      if((dx*vaneC[i]+dy*vaneS[i])/r > cosVaneAngle) {vaneNum=i;break;}
    }
    if(vaneNum<0) return Double.POSITIVE_INFINITY;
    double vc=vaneC[vaneNum], vs=vaneS[vaneNum];
    double vaneNormPos = dx*vs - dy*vc;
    // A positive vaneNormPos puts the particle clockwise of the vane, facing its black side, so
    // the gap's other wall is the previous vane. Example: with 4 vanes and vane 0, vaneNum2 is
    // (0+4-1)%4 = 3.
    int vaneHandedness = (vaneNormPos>0) ? -1 : 1;
    int vanePos = (vaneNormPos>0) ? 0 : 1; // 0 for black 1 for white
    int vaneNeg = 1-vanePos;               // 0 for black 1 for white

    int vaneNum2;
    vaneNum2 = (vaneNum+rotorVanes+vaneHandedness)%rotorVanes;
    //collision codes: 2*vane + side
    int cc1 = 2*vaneNum + vanePos;
    int cc2 = 2*vaneNum2 + vaneNeg;

    double posSurfPos = dy*vc - dx*vs;
    // A particle within radius+slop of the face on its own side and on a segment makes contact now
    // only if its velocity points into the face.
    if(vaneHandedness*posSurfPos < p.radius+slop && vaneHandedness*posSurfPos > 0) {
      if(!onSeg(r,p.radius)) return Double.POSITIVE_INFINITY;
      double posSurfVel = -vx*vs + vy*vc;
      if(vaneHandedness*posSurfVel < 0) {
        cc = cc1;
        return 0;
      }
      else return Double.POSITIVE_INFINITY;
    }
    double negSurfPos = dy*vaneC[vaneNum2] - dx*vaneS[vaneNum2];
    if (-vaneHandedness*negSurfPos < p.radius+slop && -vaneHandedness*negSurfPos > 0) {
      if(!onSeg(r,p.radius)) return Double.POSITIVE_INFINITY;
      double negSurfVel = -vx*vaneS[vaneNum2] + vy*vaneC[vaneNum2];
      if(-vaneHandedness*negSurfVel < 0) {
        cc = cc2;
        return 0;
      }
      else return Double.POSITIVE_INFINITY;
    }

    //case 2: between the vanes-------------------------------------------
    //first compute vane collision times = roots of quad eq in t

    double t1_vane_pos, t2_vane_pos;

    // The offset is the particle radius toward the gap, so the solved line is where the particle's
    // centre touches the face.
    t1_vane_pos = vaneCrossTime(dx, dy, vx, vy, vaneHandedness*p.radius, vaneNum);
    t2_vane_pos = vaneCrossTime(dx, dy, vx, vy, -vaneHandedness*p.radius, vaneNum2);

    if (t1_vane_pos < t2_vane_pos) {
      t1 = t1_vane_pos;
      // vaneCrossTime uses a second-order expansion, so the exact distance at t1 is checked and a
      // miss beyond slop means no hit.
      s = vaneResidual(dx, dy, vx, vy, vaneHandedness*p.radius, vaneNum, t1);
      // A particle that leaves the outer circle before reaching the vane never hits it.
      if (t1>t3) return Double.POSITIVE_INFINITY;
      if (Math.abs(s)<slop) {
        cc = cc1;
        return t1;
      }
      return Double.POSITIVE_INFINITY;
    } else {
      t1 = t2_vane_pos;
      s = vaneResidual(dx, dy, vx, vy, -vaneHandedness*p.radius, vaneNum2, t1);
      if (t1>t3) return Double.POSITIVE_INFINITY;
      if (Math.abs(s)<slop) {
        if (!Double.isInfinite(t1)) cc = cc2;
        return t1;
      }
      return Double.POSITIVE_INFINITY;
    }
  }

  /**
   * Returns the earliest positive t at which y(t)cos(φ+ωt) - x(t)sin(φ+ωt) equals c, with cos and
   * sin expanded to order t², giving a*t² + b*t + c = 0.
   */
  double vaneCrossTime(double x, double y, double vx, double vy, double c, int vaneNum) {
    double t1,t2;
    double vc=vaneC[vaneNum], vs=vaneS[vaneNum];
    double a = -.5*rotorAV*((2*vx+rotorAV*y)*vc + (2*vy-rotorAV*x)*vs);
    double b = (vy - rotorAV*x)*vc - (vx + rotorAV*y)*vs;
    c = y*vc - x*vs - c;
    double disc = b*b - 4*a*c;
    if (a==0) {
      t1 = -c/b;
      if (t1>0) return t1;
      else return Double.POSITIVE_INFINITY;
    }
    //only want earliest positive time
    if (a<0) {a=-a; b=-b; c=-c;} //flip signs so a is positive
    if (disc < 0) return Double.POSITIVE_INFINITY;
    double D = Math.sqrt(disc);
    t1 = (-b-D)/(2*a);
    if (t1>0)  return t1;
    t2 = (-b+D)/(2*a);
    if (t2>0) return t2;
    return Double.POSITIVE_INFINITY;
  }

  double vaneResidual(double x, double y, double vx, double vy, double c, int vaneNum, double t) {
    if (Double.isInfinite(t)) return 0;
    return (y + vy*t)*Math.cos(vanePhases[vaneNum] + rotorAV*t)
            - (x + vx*t)*Math.sin(vanePhases[vaneNum] + rotorAV*t)
            - c;
  }

  public int collisionCode(){ return cc;}

  public void collide(Particle2D p, int cc){
    if (cc<0) return;
    double dx=p.x-wcx, dy=p.y-wcy;
    double r=Math.sqrt(dx*dx+dy*dy);
    if(!onSeg(r,p.radius)) return ;
    // Example: minRad 1, maxRad 5 and r 3 give 20*2/4 = 10; radii up to a particle radius past the
    // span are clamped into the end bins.
    int iR=(int)(histogramBins*(r-minRad)/(maxRad-minRad));
    if(iR<0) iR=0;
    else if(iR>=histogramBins) iR=histogramBins-1;
    p.logCollision();

    int vane = cc / 2;
    int side = cc % 2;
    int handedness = 2*side - 1;

    collisionsHist[side][iR]++;

    double vc=vaneC[vane], vs=vaneS[vane];
    // The face normal points into the gap: counterclockwise for white and clockwise for black.
    double nx = -handedness*vs, ny = handedness*vc;

    // Repeats the kick up to 10 times while p still moves into the face, because one kick can
    // leave it approaching.
    for (int i=0; i<10&& p.vx*nx + p.vy*ny <= 0;i++) {
      double vn, dL;

      vn = p.vx*nx + p.vy*ny;
      double m=p.mass, M=rotorParticleMass;
      double eps=2*M/(m+M);
      // Face speed along n is this side's thermal speed plus the rotor surface speed r*rotorAV,
      // which points along n for white and against it for black.
      double wallVel = thermalVelocity(side)+handedness*r*rotorAV;
      // One-dimensional elastic collision with mass M. Example: with m = M, vn = -1 and wallVel =
      // 2, eps is 1 and dMomentum is 3, so the new vn is 2.
      double dMomentum = eps*(wallVel - vn);
      p.changeVelocity(dMomentum*nx, dMomentum*ny);

      //----------------
      double dEnergy = 2*m*M*(vn-wallVel)*(M*wallVel+m*vn)/((m+M)*(m+M));
      // Angular impulse on the rotor is the opposite of the particle's normal impulse times its
      // lever arm along the vane.
      dL =  -(dx*vc + dy*vs)*p.mass*dMomentum*handedness;
      // Rotor kinetic energy rises by dL*(rotorAV + dL/(2*rotorI)), and the remaining energy goes
      // to this side's store, so the total energy is conserved.
      double dHeat = dEnergy - dL*(rotorAV + .5*dL/rotorI);
      if (side==0) blackThermal += dHeat; else whiteThermal += dHeat; //accumulate thermal
      rotorAV+=dL/rotorI; //rotor kicks back
      momentumHist[side][iR] += m*dMomentum;
      amHist[side][iR] += r*p.mass*dMomentum;
    }
  }
  /**
   * Rigid elastic bounce using the combined inertia rotorI + m*alpha²; the rotor's change
   * rotorI*dAngVel cancels the particle's alpha*m*dVel. The thermal stores and histograms are
   * untouched.
   */
  public void collideNonthermal(Particle2D p, int cc){
    if (cc<0) return;
    int vane = cc / 2;

    double vc=vaneC[vane], vs=vaneS[vane];
    double dx=p.x-wcx, dy=p.y-wcy;
    double r=Math.sqrt(dx*dx+dy*dy);
    double vx=p.vx, vy=p.vy;
    if(!onSeg(r,p.radius)) return ;
    p.logCollision();

    double alpha = vc*dx+vs*dy; //component of position along vane
    double beta = vs*vx-vc*vy; //component of velocity perpendicular to vane
    double I_T = rotorI + p.mass * alpha*alpha;
    // beta + alpha*rotorAV is the vane speed minus the particle speed along the counterclockwise
    // normal.
    double gamma= 2*(beta + alpha*rotorAV)/I_T;
    double dAngVel = -alpha * p.mass * gamma; //change in rotor angular velocity
    double dVel =  rotorI * gamma;  //particle velocity change along the vane normal

    double tx = -vs*dVel, ty = vc*dVel;

    rotorAV += dAngVel; //rotor kicks back
    p.changeVelocity(tx, ty);
  }

  /**
   * Flags a cell when any of its corners or edge midpoints lies within maxRad, unless all four
   * corners lie within minRad.
   */
  public boolean[][] markWallOnGrid(Particle2Dbin dbin){
    int nx=dbin.nx, ny=dbin.ny;
    boolean[][] gridFlag=new boolean[nx][ny];
    double x1=dbin.x1, x2=dbin.x2, y1=dbin.y1, y2=dbin.y2;
    double xg=dbin.xg, yg=dbin.yg;

    double cx,cy;
    for (int i=0; i<nx; i++) {
      cx = x1+i*xg;
      for (int j=0; j<ny; j++) {
        cy = y1+j*yg;
        if( (withinOuterCircle(cx,     cy    ) ||
             withinOuterCircle(cx+xg/2,cy    ) ||
             withinOuterCircle(cx +xg, cy    ) ||
             withinOuterCircle(cx,     cy+yg/2) ||
             withinOuterCircle(cx,     cy+yg) ||
             withinOuterCircle(cx+xg/2,cy+yg) ||
             withinOuterCircle(cx+xg,  cy+yg/2)||
             withinOuterCircle(cx+xg,  cy+yg)   ) && !(
            withinInnerCircle(cx,cy) &&
            withinInnerCircle(cx+xg,cy) &&
            withinInnerCircle(cx,cy+yg) &&
            withinInnerCircle(cx+xg,cy+yg))
        ) gridFlag[i][j] = true;
      }
    }


    double cellDiagonal=Math.sqrt(xg*xg+yg*yg);
    // A rotor smaller than a cell can fall between all the sample points.
    if(diameter<cellDiagonal && wcx>x1 && wcx<x2 && wcy>y1 && wcy<y2){
      //make sure a rotor smaller than a grid cell still marks the cell holding its center
      int i=(int)Math.floor((wcx-x1)/xg),j=(int)Math.floor((wcy-y1)/yg);
      if(i>=nx) i=nx-1; else if (i<0) i=0;
      if(j>=ny) j=ny-1; else if (j<0) j=0;
      gridFlag[i][j]=true;
    }
    return gridFlag;
  }

  public void evolve(double deltat){
    // With infinite friction the rotor angle is frozen.
    if (infiniteFriction == false) {
      rotorPhase+=rotorAV*deltat;
      setVanePhases();
    }
    double flux = deltat*thermalFlux;
    // Example: white 10, minTherm 5 and flux 8 give black +5 and white 5. If white is already
    // below minTherm, black pays to raise it back.
    if (whiteThermal - flux > minTherm) {
      blackThermal += flux;
      whiteThermal -= flux;
    } else {
      blackThermal += whiteThermal - minTherm;
      whiteThermal = minTherm;
    }

    if(hasFriction && rotorAV !=0) {
      double E = kineticEnergy();
      // Deceleration is constant and clamped at zero, so the sign of rotorAV never flips.
      double dAV = infiniteFriction? Math.abs(rotorAV) : rotorFriction * deltat;
      if (rotorAV>0) {
        rotorAV -= dAV;
        if (rotorAV < 0) {dAV += rotorAV; rotorAV = 0;}
        // Removed angular momentum goes in the extra bin: the white row for positive spin and the
        // black row for negative spin.
        amHist[1][histogramBins] += rotorI * dAV;
      } else {
        rotorAV += dAV;
        if (rotorAV > 0) {dAV -= rotorAV; rotorAV = 0;}
        amHist[0][histogramBins] += rotorI * dAV;
      }
      // dAV is reused for half the lost kinetic energy, which is split equally into both stores.
      dAV = .5*(E - kineticEnergy());
      blackThermal += dAV;
      whiteThermal += dAV;
    }
  }

  public void draw(Graphics g, Color[] surfaceColors, int x0, int y0, double ppm){
    int[] xx=new int[4], yy=new int[4];
    double x1,y1,x2,y2,x1s,y1s,x2s,y2s,rl,rh,offset,vc,vs;
    for(int i=0; i<rotorSegCount;i++){
        rl=rotorSegL[i];
        rh=rotorSegH[i];
        for (int side=0; side<2; side++) {
          g.setColor(surfaceColors[side]);
          offset = 3*(2*side-1)/ppm; //draw each side of a vane 3 pixels wide
          for (int k=0; k<rotorVanes; k++) {
            vc=vaneC[k]; vs=vaneS[k];
            x1=wcx+rl*vc; y1=wcy+rl*vs;
            x2=wcx+rh*vc; y2=wcy+rh*vs;
            double shiftx=-offset*vs, shifty = offset*vc;
            x1s=x1+shiftx; y1s=y1+shifty;
            x2s=x2+shiftx; y2s=y2+shifty;
            // Screen y grows downward, hence the subtraction.
            xx[0]=x0+(int)(ppm*x1); yy[0]=y0-(int)(ppm*y1);
            xx[1]=x0+(int)(ppm*x2); yy[1]=y0-(int)(ppm*y2);
            xx[2]=x0+(int)(ppm*x2s); yy[2]=y0-(int)(ppm*y2s);
            xx[3]=x0+(int)(ppm*x1s); yy[3]=y0-(int)(ppm*y1s);
            g.fillPolygon(xx,yy,4);
          }
        }
    }
  }

  public double kineticEnergy(){
    return .5*rotorI*rotorAV*rotorAV;
  }
  public double angularMomentum(){
    return rotorI*rotorAV;
  }

  public double blackThermalEnergy(){
    return blackThermal;
  }

  public double whiteThermalEnergy(){
    return whiteThermal;
  }

    
  public double thermalVelocity(int wall){
      // The speed of half the rotor mass carrying that energy. Example: E 4 and rotorMass 4 give
      // sqrt(8/2) = 2.
      return Math.sqrt(2 * (wall==0? blackThermal : whiteThermal) / (.5*rotorMass));
  }

  public void setThermalFlux(double thermalFlux) {
      this.thermalFlux = thermalFlux;
  }

  public boolean onSeg(double r,double rpart){
    //returns true if on the rotor
    for (int i=0; i<rotorSegCount; i++) {
      // Bounds are widened by the particle radius and compared strictly.
      if(r > rotorSegL[i]-rpart && r < rotorSegH[i]+rpart) return true;
    }
    return false;
  }

}
