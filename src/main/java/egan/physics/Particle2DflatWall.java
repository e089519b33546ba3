package egan.physics;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Reflects particles off a straight segment or infinite line; cc keeps the side of the last
 * predicted hit (0 negative normal side, 1 positive) or -1 for none.
 */
public class Particle2DflatWall extends Particle2Dwall {

// A class for a particles interaction
// with a flat barrier.
// Wall length and wall friction can be set.
// Wall friction scales the tangential velocity, without controlling
// wall temperature.

// Wall is defined by endpoints.
// p{x,y} is normalized vector along wall: p = end - start;
//      p{x,y} = (end{x,y} - start{x,y})/||end - start||
// normal to {px, py} is {-py, px}
// wall points from start{x,y} to end{x,y}
// x on wall = start{x} + (y - start{y})*(end{x} - start{x})/(end{y} - start{y})

public double x1, y1, x2, y2, wallLength, px, py, nx, ny;
boolean infiniteWall, hasFriction;
double frictionPar, frictionFactor;
int cc;
double collisionMomentum;

public Particle2DflatWall(double xStart, double yStart,
        double xEnd, double yEnd, boolean infiniteWallPar, double frictionPar){

        this.x1 = xStart;
        this.y1 = yStart;
        this.x2 = xEnd;
        this.y2 = yEnd;
        infiniteWall = infiniteWallPar;
        px = xEnd - xStart;
        py = yEnd - yStart;
        // A zero-length wall gives wallLength 0, so px and py become NaN and every test against
        // the wall fails.
        wallLength = Math.sqrt(px*px + py*py);
        px /= wallLength;
        py /= wallLength;
        nx = -py;
        ny = px;
        hasFriction = frictionPar != 0.0;
        this.frictionPar = frictionPar;
        // frictionPar 1 removes all tangential speed; 0 skips friction entirely through
        // hasFriction.
        frictionFactor = 1.0 - frictionPar; 
        // Log of momentum delivered within blocking
        // period to wall so we can compute time average pressure
        collisionMomentum = 0.0;
    }

public boolean particleOK(Particle2D p){
    double r = p.radius;
    double dx = p.x - x1;
    double dy = p.y - y1;
    // Signed distance of the centre from the wall line along the unit normal.
    double xn = nx*dx + ny*dy;
    // Not in or near wall
    if( xn > r || xn < -r ) return true;
    double xp = px*dx + py*dy;
    // A finite wall also blocks the rounded ends, so the segment is widened by the radius at each
    // end.
    if( !infiniteWall && (xp < -r || xp > wallLength + r)) return true;
    return false;
}
    
public double collisionTime(Particle2D p, double blockPeriod){
    if( p.nonInertial ) return collisionTimeAccelerating(p, blockPeriod);
    return collisionTimeNonAccelerating(p, blockPeriod);
    }

private double collisionTimeNonAccelerating(Particle2D p, double blockPeriod){
    cc = -1;
    double dx = p.x - x1;
    double dy = p.y - y1;
    double xn = nx*dx + ny*dy;
    double vx = p.vx;
    double vy = p.vy;
    double vn = nx*vx + ny*vy;
    // Check to see if time to collision is positive
    // vn is negative, xn is positive
    if( xn*vn >= 0.0 ) return Double.POSITIVE_INFINITY;
    int side =  xn < 0.0 ? 0: 1;
    int sign = xn < 0.0 ? -1: 1;
    double r = p.radius;
    double xprOfCenter = px*dx + py*dy;
    // Test for starting inside circle
    if(Math.abs(xn) <= r && onSeg(xprOfCenter, r) ){
        cc = side;
        return 0.0;
        }
    // Time for the centre to reach distance r on its own side: with xn 3, r 1, vn -2 this gives
    // (1-3)/-2 = 1.
    double tc = (sign*r - xn)/vn;
    if( tc > blockPeriod ) return Double.POSITIVE_INFINITY;
    // For finite wall test of passage through ends
    if( infiniteWall ) {
        cc = side;
        // A slightly negative time means the particle already passed contact; it is clamped to now
        // rather than dropped.
        return tc < 0 ? 0.0 : tc;
        }
    double vp = px*vx + py*vy;
    // The tangential position is checked at the contact time, not now, so a particle can slide
    // past an end.
    double xprAtTc = xprOfCenter + vp*tc;
    if( onSeg(xprAtTc, r) ) {
        cc = side;
        return tc < 0 ? 0.0 : tc;
        } 
    return Double.POSITIVE_INFINITY;
    }
    
private double collisionTimeAccelerating(Particle2D p, double blockPeriod){
    cc = -1;
    double dx = p.x - x1;
    double dy = p.y - y1;
    double xn = nx*dx + ny*dy;
    double xp = px*dx + py*dy;
    double vx = p.vx;
    double vy = p.vy;
    double vn = nx*vx + ny*vy;
    double vp = px*vx + py*vy;
    double ax = p.ax;
    double ay = p.ay;
    double an = nx*ax + ny*ay;
    // Halved so ap*t*t is the full along-wall displacement term of constant acceleration.
    double ap = (px*ax + py*ay)/2.0;
    // Test for particle already inside barrier
    int side =  xn < 0.0 ? 0: 1;
    int sign = xn < 0.0 ? -1: 1;
    double r = p.radius;
    if(Math.abs(xn) <= r && onSeg(xp, r)){
        // If moving outward, no collision
        
        if( xn*vn >= 0.0 ) return Double.POSITIVE_INFINITY;
        cc = side;
        return 0.0;
        }
    // No acceleration normal to the wall: linear time to collision,
    // parabolic position along the wall
    if( an == 0.0 ) {
        // If moving outward, no collision
        if( xn*vn >= 0.0 ) return Double.POSITIVE_INFINITY;
        double tc = (sign*r - xn)/vn;
        if ( tc < 0 ) tc = 0.0;
        if( tc > blockPeriod ) return Double.POSITIVE_INFINITY;
        // For finite wall test of passage through ends
        if( infiniteWall ) {
            cc = side;
            return tc;
            }
        double xprAtTc = xp + vp*tc + ap*tc*tc;
        if( onSeg(xprAtTc, r) ) {
            cc = side;
            return tc;
            }
        return Double.POSITIVE_INFINITY;
        }
    // Log of time of collision
    double tLog = blockPeriod;
    // vn is negative, xn is positive if outside of wall
    double v2 = vn*vn;
    double a2 = 2.0*an;
    double tc;
    // First try for intersection with ray from the center
    // of circle parallel to the wall normal
    // Try intersecting with line through center of particle
    for(int loop = -1; loop <= 1; loop += 2){
        // Discriminant of xn + vn t + an t^2/2 = -loop*r; loop -1 and 1 test contact at the two
        // faces.
        double arg = v2 -a2*(xn + loop*r);
        // Real answer for square root
        if( arg > 0.0 ){
            double sqrtArg = Math.sqrt(arg);
            for( int sign1 = -1; sign1 <= 1; sign1 += 2){
                // With an nonzero, both roots of the quadratic are tried; tLog keeps the earliest
                // accepted one.
                tc = (-vn + sign1*sqrtArg)/an;
                if(tc < 0.0 || tc >= tLog) continue;
                if( infiniteWall ) {
                    // Right now you hit the face
                    // Also just as useful to move tLog up to reject
                    // any further possibility for some collision
                    // at a later time
                    side = (loop + 1)/2;
                    tLog = tc;
                    continue;
                    }
                double xprAtTc = xp + vp*tc + ap*tc*tc;
                if (onSeg( xprAtTc, r) ){
                    side = (loop + 1)/2;
                    tLog = tc;
                    }
                }
            }
        }
    // tLog still at blockPeriod means no root qualified inside the period.
    if(tLog >= blockPeriod ) return Double.POSITIVE_INFINITY;
    cc = side;
    return tLog;
    }

public int collisionCode(){
    return cc;  
    }

public void collide(Particle2D p, int cc){
    // A negative code means no collision was predicted, so nothing changes.
    if(cc < 0) return;
    p.logCollision();
    double vx = p.vx;
    double vy = p.vy;
    double vx1 = px*vx + py*vy;
    double vy1 = nx*vx + ny*vy;
    // If no friction for this wall, sign of velocity
    // normal to the wall switches
    if( !hasFriction ){
        double tFactor = -2.0*vy1;
        p.changeVelocity(tFactor*nx, tFactor*ny);
        // Impulse is taken in the normal direction with sign, so momentum from the two faces can
        // cancel in the total.
        collisionMomentum += p.mass*tFactor;
        return;
        }
    double vy1Original = vy1;
    vx1 *= frictionFactor;
    // Sign of vy1 for correct handling of any net force normal
    // to the wall
    double sign = vy1 < 0.0 ? 1.0: -1.0;
    // Speed is preserved: the normal component takes whatever magnitude the damped tangential part
    // gives up, with its sign flipped to point away from the wall.
    vy1 = sign*Math.sqrt(vx*vx + vy*vy - vx1*vx1);
    // Change in x or y is final minus original
    p.changeVelocity( vx1*px + vy1*nx - vx, vx1*py + vy1*ny - vy);
    collisionMomentum += p.mass*(vy1 - vy1Original);
    }

public double getAveragePressure(double deltaT){
    // Calculate, then reset.
    double aveP = collisionMomentum/wallLength/deltaT;
    collisionMomentum = 0.0;
    return aveP;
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

public void draw(Graphics g, Color fgc[], int offsetX, int offsetY, double scale){
    int x1i = offsetX + (int)(scale*x1);
    int x2i = offsetX + (int)(scale*x2);
    int y1i = offsetY - (int)(scale*y1);
    int y2i = offsetY - (int)(scale*y2);
    
    g.setColor(fgc[0]);
    g.drawLine(x1i, y1i, x2i, y2i);
    }

/**
 * A particle counts as over the wall if its along-wall coordinate is within r of the segment.
 */
public boolean onSeg(double seg, double r){
    return (infiniteWall 
        || seg > -r && seg < wallLength + r );
    }

}
