package egan.physics;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A rigid plate moving along its normal with holes, exchanging momentum with particles and keeping
 * separate thermal energies for its black (0) and white (1) faces.
 */
public class Particle2DplateWall extends Particle2Dwall {

// A class for a moveable plate.
// Plate friction slows the plate's normal motion, without controlling
// wall temperature.

// Wall is defined by endpoints.
// p{x,y} is normalized vector along wall: p = end - start;
//      p{x,y} = (end{x,y} - start{x,y})/||end - start||
// normal to {px, py} is {-py, px}
// wall points from start{x,y} to end{x,y}
// x on wall = start{x} + (y - start{y})*(end{x} - start{x})/(end{y} - start{y})

public double x1, y1, x2, y2, plateSpan, px, py, nx, ny;
public double plateNormVel, plateDisplacement;
public int plateHoleCount, plateSegCount;
public double plateHoleSize;
public double[] plateSegL, plateSegH;
public double plateMass, plateParticleMass;
public double blackThermal, whiteThermal, thermalFlux;
public double minTherm; 
public double plateFriction;
public boolean hasFriction, infiniteFriction;
public boolean wrapX, wrapY;
int cc = 0;

// Histograms per side (black = 0, white = 1), binned along the plate
public static final int histogramBins = 20;
public double[][] collisionsHist, momentumHist, diffHist;

public Particle2DplateWall(double xStart, double yStart, 
        double xEnd, double yEnd, int holeCount, double holeSize, 
        double plateNormVelPar, double plateMassPerLengthPar, double plateParticleMassPar,
        double blackThermalPar, double thermalFluxPerLengthPar, double plateFrictionPar,
        boolean wrapXpar, boolean wrapYpar){
        
        plateDisplacement = 0.0;
        
        this.x1 = xStart;
        this.y1 = yStart;
        this.x2 = xEnd;
        this.y2 = yEnd;

        px = xEnd - xStart;
        py = yEnd - yStart;
        plateSpan = Math.sqrt(px*px + py*py);
        px /= plateSpan;
        py /= plateSpan;
        // Unit normal to the plate
        nx = -py;
        ny = px;
        this.plateHoleCount = holeCount;
        this.plateHoleSize = holeSize;
        this.plateNormVel = plateNormVelPar;
        this.plateParticleMass = plateParticleMassPar;
        this.plateFriction = plateFrictionPar;
        hasFriction = plateFrictionPar != 0.0;
        infiniteFriction = plateFrictionPar == 1.0;
        this.wrapX = wrapXpar;
        this.wrapY = wrapYpar;
        
        // The plate is split into equal segments separated by equal holes;
        // mass, thermal energy and flux scale with the total segment length
        plateSegCount = holeCount + 1;
        plateSegL = new double[plateSegCount];
        plateSegH = new double[plateSegCount];
        double segTotal = 0.0;
        // With span 10, 1 hole of size 2: two segments of 4, at [0,4] and [6,10].
        double segSpan = (plateSpan - holeCount*holeSize)/plateSegCount;
        double totalSpan = segSpan + holeSize;
        for(int i = 0; i < plateSegCount; i++){
            plateSegL[i] = i*totalSpan;
            plateSegH[i] = plateSegL[i] + segSpan;
            segTotal += plateSegH[i] - plateSegL[i];
            }
        plateMass = plateMassPerLengthPar*segTotal;
        // Distribute initial thermal energy equally
        blackThermal = blackThermalPar*segTotal/2;
        whiteThermal = blackThermal;
        // Floor for the white side's thermal energy
        minTherm = whiteThermal/2;
        thermalFlux = thermalFluxPerLengthPar*segTotal;
        collisionsHist = new double[2][histogramBins];
        momentumHist = new double[2][histogramBins];
        diffHist = new double[2][histogramBins];
        }

public boolean particleOK(Particle2D p){

    double r = p.radius;
    double dx = p.x - x1;
    double dy = p.y - y1;
    double xn = nx*dx + ny*dy;
    // Far away from wall, OK 
    if( xn > r || xn < -r ) return true;
    // Far away from end plates, OK
    double xp = px*dx + py*dy;
    if( xp < -r || xp > plateSpan + r) return true;
    // Must be too close, Bad!
    return false;
    }

public double collisionTime(Particle2D p, double blockPeriod){
    cc = -1;
    double dx = p.x - x1;
    double dy = p.y - y1;
    double xn = nx*dx + ny*dy;
    double vx = p.vx;
    double vy = p.vy;
    // Normal velocity relative to the moving plate, so approach is judged in the plate frame.
    double vn = nx*vx + ny*vy - plateNormVel;
    // Check to see if time to collision is positive
    // vn is negative, xn is positive
    if( xn*vn >= 0.0 ) return Double.POSITIVE_INFINITY;
    // Log whether collision would happen on side 0 or 1
    int side =  xn < 0.0 ? 0: 1;
    int sign = xn < 0.0 ? -1: 1;
    double r = p.radius;
    double xprOfCenter = px*dx + py*dy;
    // Test for starting inside circle
    if(Math.abs(xn) <= r && onSeg(xprOfCenter, r) ){
        cc = side;
        // Unlike a fixed wall, an overlapping particle is not collided again; this avoids repeated
        // kicks while it leaves.
        return Double.POSITIVE_INFINITY;
        }
    double tc = (sign*r - xn)/vn;
    if( tc > blockPeriod ) return Double.POSITIVE_INFINITY;
    double vp = px*vx + py*vy;
    double xprAtTc = xprOfCenter + vp*tc;
    if( onSeg(xprAtTc, r) ) {
        cc = side;
        return tc < 0 ? Double.POSITIVE_INFINITY : tc;
        }
    return Double.POSITIVE_INFINITY;
    }

public int collisionCode(){
    return cc;  
    }

public void collide(Particle2D p, int cc){
    if(cc < 0) return;
    
    // Figure out where along the plate the collision is,
    // and put it in appropriate histogram bin
    
    double dx = p.x - x1;
    double dy = p.y - y1;
    double xp = px*dx + py*dy;
    // Bin from the fraction of the plate length at the hit point
    int bin = (int)(histogramBins*xp/plateSpan);
    if( bin < 0 ) bin = 0;
    else if( bin >= histogramBins ) bin = histogramBins -1;

    p.logCollision();
    int hotSide =  cc%2;
    // Side 0 gives sign -1 so the normal tnx,tny points out of the face that was hit.
    int sign = 2*hotSide - 1;
    collisionsHist[hotSide][bin] += 1;
    double tnx = sign*nx, tny = sign*ny;
    int loopCount = 0;

    // Repeat until the particle moves away from the plate, at most 10 times

    while( loopCount++ < 10){
        double pvn = tnx*p.vx + tny*p.vy;
        if( pvn > 0) break;

        double m1 = p.mass;
        double m2 = plateParticleMass;
        double mt = m1 + m2;
        // Instantaneous center of of mass motion of local molecules
        double pVel = thermalVelocity(hotSide);
        double vcm = sign*plateNormVel + pVel;
        // Restitution coeficient = 1
        double factor = 2*m2/mt*(vcm - pvn);
        p.changeVelocity( factor*tnx, factor*tny);
        // Energy exchanged with the plate particle
        double tempKE = 2*m1*m2*(pvn - vcm)*(m2*vcm + m1*pvn)/(mt*mt);
        
        // Momentum the plate gains, opposite to the particle's, expressed along the plate normal.
        double dVpn = -sign*m1*factor;
        
        // Remove the part that goes into the plate's bulk motion
        
        tempKE -= dVpn*(plateNormVel + dVpn/2/plateMass);   
        // Add in thermal energy to plate
            if( hotSide == 0 ) blackThermal += tempKE;
            else               whiteThermal += tempKE;
        
        plateNormVel += dVpn/plateMass;
        momentumHist[hotSide][bin] += m1*factor;
    }
    }

public boolean[][] markWallOnGrid(Particle2Dbin bins){
    int nx = bins.nx;
    int ny = bins.ny;
    boolean[][] mark = new boolean[nx][ny];
    for (int ix = 0; ix < nx; ix ++){
        for (int iy = 0; iy < ny; iy ++){
            mark[ix][iy] = true;
            }
        }
    return mark;
    }

public void evolve(double tau){
    if( !infiniteFriction) {
        double change = plateNormVel*tau;
        plateDisplacement += change;
        double cx = change*nx;
        double cy = change*ny;
        x1 += cx;
        x2 += cx;
        y1 += cy;
        y2 += cy;
        if( wrapX ){
            while( x1 > 1 ) x1 -= 1;
            while( x2 > 1 ) x2 -= 1;
            while( x1 < 0 ) x1 += 1;
            while( x2 < 0 ) x2 += 1;
            }
        if( wrapY ){
            while( y1 > 1 ) y1 -= 1;
            while( y2 > 1 ) y2 -= 1;
            while( y1 < 0 ) y1 += 1;
            while( y2 < 0 ) y2 += 1;
            }
        }
    // Fraction of moving some thermal energy over
    double change = tau*thermalFlux;
    if( whiteThermal - change > minTherm ){
        blackThermal += change;
        whiteThermal -= change;
        }
    // Transfer whatever white thermal can be transferred
    // down to the floor
    else {
        blackThermal += whiteThermal - minTherm;
        whiteThermal = minTherm;
        }       
    // handle friction if you have it
    if( !hasFriction || plateNormVel == 0 ) return;
    double e1 = kineticEnergy();
    // Infinite friction stops the plate in one step; otherwise speed drops by plateFriction*tau
    // without crossing zero.
    double dVel = infiniteFriction ?
        Math.abs(plateNormVel) : plateFriction*tau;
    if( plateNormVel > 0)
        {
        plateNormVel -= dVel;
        if( plateNormVel < 0) plateNormVel = 0;
        }
    else
        {
        plateNormVel += dVel;
        if( plateNormVel > 0) plateNormVel = 0;
        }
    // Kinetic energy lost to friction is split equally between the two faces, so total energy is
    // conserved.
    change = (e1 - kineticEnergy())/2;
    blackThermal += change;
    whiteThermal += change;
    }
    
public void draw(Graphics g, Color fgc[], int offsetX, int offsetY, double scale){
    int[] xPoly = new int[4];
    int[] yPoly = new int[4];
    double width = 3.0;
    for(int ia = 0; ia < plateSegCount; ia ++){
        double start = plateSegL[ia];
        double end = plateSegH[ia];
        for(int ib = 0; ib < 2; ib++){
            // Alternate between drawing black or white sides
            // Set up coordinates and fill quadralaterial
        g.setColor(fgc[ib]);
        // Black is drawn on the negative normal side and white on the positive, each width pixels
        // thick whatever the scale.
        double sign = 2*ib - 1;
        double qx = width*sign/scale;
        double lnx = -py*qx;
        double lny = px*qx;
        double x1a = x1 + px*start;
        double y1a = y1 + py*start;
        double x2a = x1 + px*end;
        double y2a = y1 + py*end;
        double x1b = x1a + lnx;
        double y1b = y1a + lny;
        double x2b = x2a + lnx;
        double y2b = y2a + lny;
        // Back to offsets and scales
        xPoly[0] = offsetX + (int)(scale*x1a);
        yPoly[0] = offsetY - (int)(scale*y1a);
        xPoly[1] = offsetX + (int)(scale*x2a);
        yPoly[1] = offsetY - (int)(scale*y2a);
        xPoly[2] = offsetX + (int)(scale*x2b);
        yPoly[2] = offsetY - (int)(scale*y2b);
        xPoly[3] = offsetX + (int)(scale*x1b);
        yPoly[3] = offsetY - (int)(scale*y1b);
        g.fillPolygon(xPoly, yPoly, 4);
        }
        }
    }

public double kineticEnergy(){
    return .5*plateMass*plateNormVel*plateNormVel;
    }

public double linearMomentum(){
    return plateMass*plateNormVel;
    }

// return thermal energy on black side          
public double blackThermalEnergy(){
    return blackThermal;
    }

// return thermal energy on white side
public double whiteThermalEnergy(){
    return whiteThermal;
    }

// return thermal velocity on side in question
public double thermalVelocity(int side){
    double energy = side == 0 ? blackThermal : whiteThermal;
    // Energy is treated as kinetic energy of half the plate mass: v = sqrt(2E/(M/2)); zero energy
    // gives speed 0.
    return Math.sqrt(2*energy/(plateMass/2));
    }


// Set thermal flow to a positive or negative value,
// telling the direction of the flow

public void setThermalFlux(double flux){
    thermalFlux = flux;
    }

public boolean onSeg(double seg, double r){
        for(int ia = 0; ia < plateSegCount; ia ++){
            // True when the position lies within r of any solid segment, so particles pass through
            // holes narrower than the gap minus 2r.
            if( seg > plateSegL[ia] - r && seg < plateSegH[ia] + r ) return true;
            }
        return false;
    }

}
