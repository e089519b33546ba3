package egan.physics;

import java.awt.Color;
import java.awt.Graphics;

/**
 * wrad > 0 keeps particles outside the circle, and wrad < 0 keeps them inside. A wrad of 0 sets
 * neither inner nor outer.
 */
public class Particle2DcircularWall extends Particle2Dwall {

    /******************************************************************
     *
     * Extends Particle2Dwall, and contains code for computing the
     * collisions between a circular wall and a particle.
     *
     *****************************************************************/

    // Data fields:
    // ------------

    public double wcx;   // x coordinate of center in arbitrary physics units

    public double wcy;   // y coordinate of center in arbitrary physics units

    public double wrad;  // Radius of wall in arbitrary physics units. If wrad>0, the
    //       particles are kept outside the circle of radius wrad about the
    //       point (wcx,wcy). If wrad<0, the particles are confined inside
    //       the circle of radius abs(wrad) centered on (wcx,wcy).

    public double wradsq; // wrad squared, computed for speed and convenience

    public double arad;  // |wrad|

    public double diameter; // 2*arad

    public boolean inner;  // true if wrad>0.0, i.e., particles are kept outside the
    //       circle of radius "wrad" about (wcx,wcy)

    public boolean outer;  // true if wrad<0.0, i.e., particles are confined inside
    //       radius "-wrad" (i.e., abs(wrad)) about (wcx, wcy).

    boolean hasFriction;

    double frictionPar;

    double frictionFactor; // 1.0 - frictionPar

    // Methods:
    // --------


    public Particle2DcircularWall(double wcx, double wcy, double wrad,
                                  double frictionPar) {

        // Purpose: To construct a circular wall object which either excludes the
        //          particles from the circle, if wrad is positive, or contains them
        //          inside it, if wrad is negative. Friction is simulated using
        //          frictionPar: when a particle hits the wall, the component of its
        //          velocity parallel to the wall is scaled by (1.0 - frictionPar),
        //          while its speed is kept.

        this.wcx = wcx; this.wcy = wcy;
        this.wrad = wrad;
        wradsq = wrad * wrad;
        arad = Math.abs(wrad);
        diameter = 2.0 * arad;
        outer = (wrad < 0.0);
        inner = (wrad > 0.0);
        // A frictionPar of 0 skips the friction step in collide() completely.
        hasFriction = (frictionPar != 0.0);
        this.frictionPar = frictionPar;
        frictionFactor = 1.0 - frictionPar;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public boolean particleOK(Particle2D p) {

        // Purpose: To determine if the given particle's position is still inside the
        //          bounds of this wall

        double xdiff = p.x - wcx, ydiff = p.y - wcy;
        double r = Math.sqrt(xdiff * xdiff + ydiff * ydiff);

        // For an outer wall, -wrad equals arad, so the particle's centre must stay within arad
        // minus its radius.
        return ((outer && r < -wrad - p.radius) ||
                  (inner && r > wrad + p.radius));

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public double collisionTime(Particle2D p, double maxTime) {

        // Purpose: To compute the next time that the particle p will strike the wall,
        //      if no other collisions occur with other particles before that.
        //      If a particle confined inside the wall has no intersection with
        //      the wall circle, it is moved back just inside the wall.

        double xdiff = p.x - wcx, ydiff = p.y - wcy;
        double vx = p.vx, vy = p.vy;
        // This is the velocity dotted with the vector from the particle to the centre. A positive
        // value means the particle is moving towards the centre.
        double xdiffdotv = -vx * xdiff - vy * ydiff;

        // Do we miss it totally? We miss all collisions with inner walls
        // if they are moving outward:

        if (inner && xdiffdotv < 0.0) return Double.POSITIVE_INFINITY;

        //  Now solve the quadratic equation:

        double vmagsq = vx * vx + vy * vy;
        // For an outer wall, wrad < 0, so s2 = -(arad - radius). Its square is the contact
        // distance squared. For example, wrad=-5 and radius 1 give sumrsq=16.
        double s2 = wrad + p.radius;
        double sumrsq = s2 * s2;
        double vcross = vy * xdiff - vx * ydiff;
        double crossSquare = vcross * vcross;
        double dis = sumrsq * vmagsq - crossSquare;

        if (dis < 0.0) {

            if (inner) return Double.POSITIVE_INFINITY;

            // Place the particle's center just inside the wall:

            dis = sumrsq / (xdiff * xdiff + ydiff * ydiff);
            // The offset from the centre is rescaled along the same ray by 0.9999*sqrt(dis).
            p.x = wcx + 0.9999*Math.sqrt(dis)*xdiff;
            p.y = wcy + 0.9999*Math.sqrt(dis)*ydiff;

            return Double.POSITIVE_INFINITY;

        }

        // If we get here, there will be two roots:

        dis = Math.sqrt(dis);

        double t1 = (xdiffdotv - dis) / vmagsq;

        // For an inner wall the earlier root is first contact from outside.
        if (t1 >= 0.0 && inner) return t1;

        double t2 = (xdiffdotv + dis) / vmagsq;
        double rsq = xdiff * xdiff + ydiff * ydiff;

        // For an outer wall the particle must stay within the contact radius. It collides at once
        // only if it is moving outward.
        if (outer && (rsq > sumrsq || t1 >= 0.0)) {

            // We are outside the wall because we are explicitly outside
            // or because t1 is positive, indicating we start being
            // outside the wall:

            return (xdiffdotv < 0 ? 0.0 : Double.POSITIVE_INFINITY);

        }

        // An inner wall overlapped by the particle reports a collision only while the particle is
        // moving towards the centre.
        if (inner && (rsq < sumrsq || t2 >= 0.0)) {

            // The particle already overlaps the wall:

            return (xdiffdotv > 0 ? 0.0 : Double.POSITIVE_INFINITY);

        }

        // Otherwise use the later root, if it lies in the future:

        return (t2 >= 0.0 ? t2 : Double.POSITIVE_INFINITY);

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public void collide(Particle2D p, int code) {

        // Purpose: To handle the collision with the particle p. The code is ignored.

        p.logCollision();

        double xdiff = p.x - wcx;
        double ydiff = p.y - wcy;
        double dist = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
        // This is the unit normal from the centre to the particle. A particle exactly at the
        // centre gives a division by zero.
        double ux = xdiff / dist;
        double uy = ydiff / dist;

        // The reflect method takes care of leaving the tangent velocity unchanged and
        // reversing the perpendicular component of velocity (relative to the wall)
        // of particle p.

        p.reflect(ux, uy);

        // Now implement friction, if applicable, using frictionFactor, by reducing the
        // parallel component of the velocity while keeping the speed and the sign of
        // the perpendicular component:

        if (hasFriction) {

            double vx1 = p.vx;
            double vy1 = p.vy;

            // Break the particle's velocity into perpendicular and parallent components
            // relative to the wall:

            double para = -uy*vx1 + ux*vy1;
            double perp = ux*vx1 + uy*vy1;
            double finalPara = frictionFactor * para;
            // The speed is preserved. Since |finalPara| ≤ |para| ≤ speed, the square root is real.
            // For example, speed 5, para 3 and a factor of 0.5 give finalPara=1.5 and
            // finalPerp=sqrt(25-2.25)≈4.77.
            double finalPerp = Math.sqrt(vx1*vx1 + vy1*vy1 - finalPara*finalPara);

            // This keeps the normal direction that reflect() produced.
            if (perp < 0.0) finalPerp = -finalPerp;

            p.changeVelocity(finalPerp*ux - finalPara*uy - vx1,
                             finalPerp*uy + finalPara*ux - vy1);

        }

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public boolean[][] markWallOnGrid(Particle2Dbin dbin) {

        // Purpose: To return a boolean array indexed by [0:nx][0:ny] indicating which
        //          bins are touched by this wall. This is used to avoid checking cells
        //          which can never possibly contain a particle colliding with the wall.
        //          This will be called after the dbin has been set up, so all of its
        //          data will be accessible.

        int nx = dbin.nx, ny = dbin.ny;
        boolean[][] gridFlag = new boolean[nx][ny];
        double x1 = dbin.x1, x2 = dbin.x2;
        double y1 = dbin.y1, y2 = dbin.y2;
        double xg = dbin.xg, yg = dbin.yg;
        int npass = 0;

        // Use vertical grid lines to check for intersections with the circular wall:

        for (int i = 0; i <= nx; ++i) {

            // Vertical grid lines are x = x1 + i*xg for i from 0 to nx inclusive. The two outer
            // lines are the domain edges.
            double xdiff = x1 + i*xg - wcx;
            double dis = wradsq - xdiff*xdiff;

            if (dis >= 0.0) {

                // There are two intersections on this vertical; mark the cells on
                // both sides of the line at each one that lies within the grid:

                npass = 1;
                dis = Math.sqrt(dis);

                for (int i1 = -1; i1 <= 1; i1 += 2) {

                    double y = wcy + i1 * dis;

                    if (y >= y1 && y <= y2) {

                        int j = (int) Math.floor((y - y1) / yg);

                        if (j >= ny) j = ny-1;

                        else if (j < 0) j = 0;

                        // Index checks stop the edge lines from marking cells outside the grid.
                        if (i < nx) gridFlag[i][j] = true;

                        if (i > 0) gridFlag[i-1][j] = true;

                    }

                }

            }

        }

        // Use horizontal grid lines to check for intersections with the circular wall:

        for (int j = 0; j <= ny; ++j) {

            double ydiff = y1 + j*yg - wcy;
            double dis = wradsq - ydiff*ydiff;

            if (dis >= 0.0) {

                npass = 1;
                dis = Math.sqrt(dis);

                for (int i1 = -1; i1 <= 1; i1 += 2) {

                    double x = wcx + i1 * dis;

                    if (x >= x1 && x <= x2) {

                        int i = (int) Math.floor((x - x1) / xg);

                        if (i >= nx) i = nx-1;

                        else if (i < 0) i = 0;

                        if (j < ny) gridFlag[i][j] = true;

                        if (j > 0) gridFlag[i][j-1] = true;

                    }

                }

            }

        }

        // A circle that crosses no grid line and fits within one cell lies wholly inside the cell
        // holding its centre.
        if (npass == 0 && diameter < xg && diameter < yg &&
              wcx > x1 && wcx < x2 && wcy > y1 && wcy < y2) {

            // The wall lies entirely within one cell, so mark the cell of its center:

            int i = (int) Math.floor((wcx - x1)/xg);

            if (i >= nx) i = nx-1;

            else if (i < 0) i = 0;

            int j = (int) Math.floor((wcy - y1)/yg);

            if (j >= ny) j = ny-1;

            else if (j < 0) j = 0;

            gridFlag[i][j] = true;

        }

        return gridFlag;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public void draw(Graphics g, Color[] colors, int xc0, int yc0, double scale) {

        // Purpose: To draw the wall as a filled circle in colors[0]. The xc0 and yc0
        //          values are the screen coordinates of the (0,0) point, and "scale"
        //          is the scale factor in screen units per physical unit.

        int rad = (int) (scale * arad);
        int dia = 2 * rad;
        int x = xc0 + (int) (scale * wcx) - rad;
        // Screen y grows downward, so the physical y is subtracted.
        int y = yc0 - (int) (scale * wcy) - rad;

        g.setColor(colors[0]);

        g.fillOval(x, y, dia, dia);

    }


}
