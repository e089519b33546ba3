package egan.physics;

/**
 * An elastic disc moving in the plane. The speed v is cached, so any code that changes vx or vy
 * must also recompute v, as changeVelocity() does, or kineticEnergy() and the path tally will go
 * stale.
 */
public class Particle2D implements Particle2Dcollidable {

    /******************************************************************
     *
     * Implements an elastic particle that moves in 2 dimensions.
     *
     *****************************************************************/

    // Data fields:
    // ------------

    public int index;  // particle index number in a system

    public Particle2Dbin bin;  // location to save bin holding this particle's info

    public double mass;   // the particle's mass in some convenient units

    public double radius; // the particle's radius, in the same units and coordinate
    //       system used for position and velocity

    public double x, y;   // the x and y components of the particle position

    public double vx, vy; // the x and y components of the particle velocity

    public double ax, ay; // the x and y components of the particle acceleration. These
    //       are ignored unless the nonInertial flag is is set.

    public boolean nonInertial;  // true if the particle is affected by a constant acceleration

    public double v; // the current particle speed

    public boolean wrapX;  // tells if the particle should be wrapped around if it is outside
    //       of space's bounds in the x-direction.

    public boolean wrapY;  // tells if the particle should be wrapped around if it is outside
    //       of space's bounds in the y-direction.

    double collisionCount; // A count of the number of collisions that have occurred.
    //         This is used to compute the average free path

    double sumPathLengths; // The sums of the lengths of the particle's paths between
    //         collisions. It is updated by logCollision().

    double timeSinceCollision; // The time since the last collision with a wall or
    //         particle


    // Methods:
    // --------


    /************************************************************
     * Constructor
     ************************************************************/

    public Particle2D(int index, double mass, double radius, double x, double y,
                      double vx, double vy, boolean wrapX, boolean wrapY) {

        // Purpose: To construct an inertial (i.e., not accelerating) particle moving in 2
        //          dimensions.

        this.index = index;
        this.mass = mass;
        this.radius = radius;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        // The speed is cached here so that speed(), kineticEnergy() and logCollision() need no
        // square root.
        v = Math.sqrt(vx * vx + vy * vy);
        ax = ay = 0.0;
        nonInertial = false;
        this.wrapX = wrapX;
        this.wrapY = wrapY;
        collisionCount = 0.0;
        sumPathLengths = 0.0;
        timeSinceCollision = 0.0;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public Particle2D(int index, double mass, double radius, double x, double y,
                      double vx, double vy, double ax, double ay, boolean wrapX,
                      boolean wrapY) {

        // Purpose: To construct a non-inertial particler with the given initial state.

        this.index = index;
        this.mass = mass;
        this.radius = radius;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        v = Math.sqrt(vx * vx + vy * vy);
        this.ax = ax;
        this.ay = ay;
        nonInertial = true;
        this.wrapX = wrapX;
        this.wrapY = wrapY;
        collisionCount = 0.0;
        sumPathLengths = 0.0;
        timeSinceCollision = 0.0;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean overlap(Particle2D p2) {

        // Purpose: To see if this particle and particle p2 are overlapping.

        double dx = x - p2.x;
        double dy = y - p2.y;
        double sumr = radius + p2.radius;

        // Squared distances avoid a square root. Particles that are exactly touching count as
        // overlapping.
        return (dx * dx + dy * dy <= sumr * sumr);

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public void reflect(double unitx, double unity) {

        // Purpose: To reflect the particle's velocity in the direction of the given unit
        //          vector.

        double factor = -2.0 * (vx * unitx + vy * unity);

        // The factor is -2(v·u), so adding factor*u reverses the component of v along u and keeps
        // the tangential part. u must be a unit vector. For example, v=(3,4) and u=(0,1) give a
        // factor of -8, so v becomes (3,-4).
        changeVelocity(factor * unitx, factor * unity);

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public void evolve(double dt) {

        // Purpose: To evolve the position and velocity of the particle along its current
        //          trajectory, and optionally with acceleration.

        x += dt * vx;
        y += dt * vy;

        // This time is multiplied by the speed in logCollision() to give the distance travelled
        // since the last collision.
        timeSinceCollision += dt;

        if (nonInertial) {

            // Handle acceleration, using the standard iteration equations:

            double halfdt2 = 0.5 * dt * dt;

            // Here x += vx*dt + ½ax*dt². Positions use the velocity from before this step, so they
            // must be updated before vx and vy change.
            x += halfdt2 * ax;
            y += halfdt2 * ay;

            changeVelocity(ax * dt, ay * dt);

        }

        // Wrapping assumes a unit box [0,1]. The loops handle moves longer than one box width. A
        // value of exactly 1.0 or 0.0 is left as it is.
        if (wrapX) {

            while (x > 1.0) x -= 1.0;

            while (x < 0.0) x += 1.0;

        }

        if (wrapY) {

            while (y > 1.0) y -= 1.0;

            while (y < 0.0) y += 1.0;

        }

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public double collisionTime(Particle2D p2, double maxTime) {

        // Purpose: To compute the time when the next collision between this particle and
        //          particle p2 will happen. Return positive infinity if no collision
        //          will occur. If the particles already overlap and are approaching
        //          each other, 0 is returned.

        double rx = p2.x - x;
        double ry = p2.y - y;
        // u is this particle's velocity relative to p2, and r points from this particle to p2, so
        // urdot > 0 means the gap is closing.
        double ux = vx - p2.vx;
        double uy = vy - p2.vy;
        double urdot = ux * rx + uy * ry;

        // The particles are separating, so they can never meet on straight paths.
        if (urdot < 0.0) return Double.POSITIVE_INFINITY;

        // Now solve the quadratic equation:

        double sumr = radius + p2.radius;
        double cross = uy * rx - ux * ry;
        double u2 = ux * ux + uy * uy;
        // This solves |r - u t|² = s² for t. The reduced discriminant (u·r)² - u²(r² - s²) equals
        // s²u² - (u×r)². For example, r=(3,0), u=(1,0) and s=1 give disc=1, so t=(3-1)/1=2.
        double disc = sumr * sumr * u2 - cross * cross;

        // The relative path misses by more than the sum of the radii.
        if (disc < 0.0) return Double.POSITIVE_INFINITY;

        // If we get here, there will be two valid roots:

        double t = (urdot - Math.sqrt(disc)) / u2;

        // The smaller root is the moment of first contact.
        if (t > 0.0) return t;

        // If we get here, t <= 0.0, meaning that the particles overlap.
        // One of them will be about to move closer to the other:

        if (urdot > 0.0) return 0.0;

        // The particles overlap and are moving apart, so no collision is reported.
        return Double.POSITIVE_INFINITY;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public int collisionCode() {

        // Purpose: To report the collision numeric code used by the collide() method to
        //          adopt different actions depending on the partners in the collision.
        //          We use 0 for particle-particle collisions.

        return 0;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Override
    public void collide(Particle2D p2, int code) {

        // Purpose: To implement the collision as an elastic collision between two particles.

        logCollision(); p2.logCollision();

        double xdiff = p2.x - x;
        double ydiff = p2.y - y;
        double dsq = xdiff * xdiff + ydiff * ydiff;
        double udotr = (p2.vx - vx) * xdiff + (p2.vy - vy) * ydiff;
        double m2 = p2.mass;
        // The impulse acts along the line of centres. Equal and opposite momentum changes (m2*d
        // and -mass*d) conserve momentum and energy. With equal masses in a head-on collision the
        // two velocities swap. The centres must not coincide, since dsq is a divisor.
        double factor = 2.0 * udotr / (mass + m2) / dsq;

        xdiff *= factor; ydiff *= factor;
        // changeVelocity() also refreshes v and the bin's maxV for both particles.
        changeVelocity(m2 * xdiff, m2 * ydiff);
        p2.changeVelocity(-mass * xdiff, -mass * ydiff);

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public void logCollision() {

        // Purpose: To update the mean free path tally, to be called during the collide()
        //          methods.

        sumPathLengths += (v * timeSinceCollision);
        // The count is held as a double so that meanFreePath() divides in floating point.
        ++collisionCount;
        timeSinceCollision = 0.0;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double meanFreePath() {

        // Purpose: To return the mean free path since the particle's creation. The
        //          return value is 0 if no collision has occurred so far.

        if (collisionCount > 0.0) return (sumPathLengths / collisionCount);

        // With no collisions yet, 0 is returned instead of dividing by zero.
        return 0.0;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double kineticEnergy() {

        // Purpose: To return the particle's current kinetic energy.

        return 0.5 * mass * v * v;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double speed() {

        // Purpose: To return the speed of the particle.

        return v;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public void changeVelocity(double deltaVx, double deltaVy) {

        // Purpose: To change the particle's velocity by the given amounts.

        vx += deltaVx;
        vy += deltaVy;
        v = Math.sqrt(vx * vx + vy * vy);

        // The bin keeps maxV as an upper bound on any velocity component. The bin is null until a
        // Particle2Dbin adopts this particle.
        if (bin != null) bin.updateMaxV(vx, vy);

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double angularMomentum() {

        // Purpose: To return the particle's angular momentum around the origin as measured
        //          in the current reference frame

        return mass * (x * vy - y * vx);

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double XMomentum() {

        // Purpose: To return the particle's horizontal momentum in the current reference
        //          frame

        return mass * vx;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double YMomentum() {

        // Purpose: To return the particle's vertical momentum in the current reference frame

        return mass * vy;

    }


}
