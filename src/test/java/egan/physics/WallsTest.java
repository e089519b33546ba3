/*
 * Tests each wall type against a single particle: circular and flat walls, a movable plate with
 * holes, and a rotor. hit() advances a particle to its predicted contact and applies the collision
 * there, so a test can check the contact time and the bounce together. Plate and rotor tests count
 * the wall's kinetic and thermal energy too, so conservation is checked on particle plus wall.
 * plate() and rotor() build fixed walls that tests vary only through holes, flux and friction.
 */
package egan.physics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WallsTest
{
    static Particle2D p(double x, double y, double vx, double vy)
    {
        // Mass 2 and radius 0.1; the mass enters the pressure example.
        return new Particle2D(0,2,0.1,x,y,vx,vy,false,false);
    }

    // Moves the particle to the predicted contact and collides it there
    static double hit(Particle2Dwall w, Particle2D p)
    {
        double t = w.collisionTime(p,10);
        p.evolve(t);
        w.collide(p,w.collisionCode());
        return t;
    }

    @Test
    void circularWallsReflectAtContact()
    {
        // in starts at the centre of the radius-1 container and touches it after 1 minus 0.1 =
        // 0.9. out comes from x 2 toward a circle of radius 0.5: 2 minus 0.5 minus 0.1 = 1.4.
        Particle2D in = p(0,0,1,0), out = p(2,0,-1,0);
        assertEquals(0.9,hit(new Particle2DcircularWall(0,0,-1,0),in),1e-12);
        assertEquals(1.4,hit(new Particle2DcircularWall(0,0,0.5,0),out),1e-12);
        assertArrayEquals(new double[] {-1,0,1,0},new double[] {in.vx,in.vy,out.vx,out.vy},1e-12);
        // Outside the container on a path that misses it: put back just inside, along its ray
        Particle2DcircularWall w = new Particle2DcircularWall(0,0,-1,0);
        // stray sits at x 2, outside the unit container, moving away from it.
        Particle2D stray = p(2,0,1,1);
        assertEquals(Double.POSITIVE_INFINITY,w.collisionTime(stray,10));
        assertTrue(w.particleOK(stray));
    }

    @Test
    void circularWallFrictionKeepsSpeedAndCutsTangent()
    {
        // The particle touches at x 0.9 moving (1,1). Friction 0.5 halves the tangential y part to
        // 0.5, and the reversed normal part grows so the speed stays sqrt 2.
        Particle2D p = p(0.9,0,1,1);
        new Particle2DcircularWall(0,0,-1,0.5).collide(p,0);
        assertEquals(Math.sqrt(2),p.speed(),1e-12);
        assertEquals(0.5,p.vy,1e-12);
        assertTrue(p.vx<0);
    }

    @Test
    void flatWallReflectsWithFrictionAndReportsPressure()
    {
        // Segment from (0,0) to (1,0), flag true, no friction.
        Particle2DflatWall w = new Particle2DflatWall(0,0,1,0,true,0);
        // A particle at height 1 moving down at speed 1 touches after 0.9 and leaves upward at 1.
        Particle2D p = p(0.5,1,0.3,-1);
        assertEquals(0.9,hit(w,p),1e-12);
        assertEquals(1.0,p.vy,1e-12);
        // Momentum 2*m*1 = 4 over length 1 and time 2, then reset
        assertEquals(2.0,w.getAveragePressure(2),1e-12);
        // An immediate second read gives 0, since the first read cleared the total.
        assertEquals(0.0,w.getAveragePressure(2));
        Particle2D q = p(0.5,1,0.3,-1);
        // Friction 0.5 halves the tangential 0.3 to 0.15, while the speed matches the frictionless
        // bounce.
        hit(new Particle2DflatWall(0,0,1,0,true,0.5),q);
        assertEquals(0.15,q.vx,1e-12);
        assertEquals(p.speed(),q.speed(),1e-12);
    }

    @Test
    void finiteFlatWallIsMissedPastItsEnd()
    {
        // The particle at x 2 comes down past the segment's end at x 1. With the flag false the
        // wall is missed; with it true the wall is met at 0.9.
        assertEquals(Double.POSITIVE_INFINITY,
                new Particle2DflatWall(0,0,1,0,false,0).collisionTime(p(2,1,0,-1),10));
        assertEquals(0.9,new Particle2DflatWall(0,0,1,0,true,0).collisionTime(p(2,1,0,-1),10),1e-12);
    }

    // A vertical plate at x=0.5, normal (-1,0); flux and friction as given
    static Particle2DplateWall plate(int holes, double flux, double friction)
    {
        // A plate with hole size 0.4. Its 0.01 is the thermal total that the flux test splits
        // between the two faces.
        return new Particle2DplateWall(0.5,0,0.5,1,holes,0.4,0,1,2,0.01,flux,friction,true,false);
    }

    static double energy(Particle2DplateWall w)
    {
        return w.kineticEnergy()+w.blackThermalEnergy()+w.whiteThermalEnergy();
    }

    @Test
    void plateCollisionKeepsMomentumAndEnergy()
    {
        Particle2DplateWall w = plate(0,0,0);
        Particle2D p = p(0.7,0.5,-1,0.3);
        // The plate's linear momentum is projected onto nx so that it can be added to the
        // particle's x momentum.
        double px = p.XMomentum()+w.linearMomentum()*w.nx, e = p.kineticEnergy()+energy(w);
        // From x 0.7 moving left, the particle touches at 0.5 plus its radius 0.1 after 0.1.
        assertEquals(0.1,hit(w,p),1e-12);
        assertTrue(p.vx>0 && w.plateNormVel!=0);
        assertEquals(px,p.XMomentum()+w.linearMomentum()*w.nx,1e-12);
        assertEquals(e,p.kineticEnergy()+energy(w),1e-12);
    }

    @Test
    void plateFluxMovesHeatToBlackDownToWhiteFloor()
    {
        Particle2DplateWall w = plate(0,0.001,0);
        // Both faces start with 0.01*1/2; white's floor is half that
        w.evolve(1);
        assertEquals(0.006,w.blackThermalEnergy(),1e-12);
        assertEquals(0.004,w.whiteThermalEnergy(),1e-12);
        // Another 100 units at 0.001 would move far more than is left, so white stops at its floor
        // of 0.0025 and black holds 0.0075, keeping the total 0.01.
        w.evolve(100);
        assertEquals(0.0075,w.blackThermalEnergy(),1e-12);
        assertEquals(0.0025,w.whiteThermalEnergy(),1e-12);
    }

    @Test
    void plateFrictionSlowsPlateKeepingEnergy()
    {
        Particle2DplateWall w = plate(0,0,0.1);
        // Speed 1 along the normal: friction 0.1 over one unit leaves 0.9, the displacement is the
        // starting speed times the step, and the kinetic energy lost reappears as heat.
        w.plateNormVel = 1;
        double e = energy(w);
        w.evolve(1);
        assertEquals(0.9,w.plateNormVel,1e-12);
        assertEquals(1.0,w.plateDisplacement,1e-12);
        assertEquals(e,energy(w),1e-12);
    }

    @Test
    void particlePassesThroughPlateHole()
    {
        // One hole of 0.4 leaves solid parts [0,0.3] and [0.7,1]
        assertEquals(Double.POSITIVE_INFINITY,plate(1,0,0).collisionTime(p(0.7,0.5,-1,0),10));
        assertEquals(0.1,plate(1,0,0).collisionTime(p(0.7,0.1,-1,0),10),1e-12);
    }

    static Particle2DrotorWall rotor()
    {
        return new Particle2DrotorWall(0,0,0.1,1,0,0,4,0,0.5,1,2,0.01,0,0);
    }

    static double angularMomentum(Particle2DrotorWall r, Particle2D p)
    {
        return r.angularMomentum()+p.angularMomentum();
    }

    @Test
    void rotorVaneCollisionKeepsAngularMomentumAndEnergy()
    {
        Particle2DrotorWall r = rotor();
        Particle2D p = p(0.5,0.3,0.1,-1);
        double t = r.collisionTime(p,10);
        assertTrue(t>0 && t<1);
        // The particle and the rotor both advance to the contact, so the rotor's phase matches the
        // particle's position when collide runs.
        p.evolve(t); r.evolve(t);
        double l = angularMomentum(r,p);
        // Both faces' heat is counted, so the total balances even if the collision moves energy
        // into them.
        double e = p.kineticEnergy()+r.kineticEnergy()+r.blackThermalEnergy()+r.whiteThermalEnergy();
        r.collide(p,r.collisionCode());
        // The particle bounces back upward.
        assertTrue(p.vy>0);
        assertEquals(l,angularMomentum(r,p),1e-12);
        assertEquals(e,p.kineticEnergy()+r.kineticEnergy()+r.blackThermalEnergy()+r.whiteThermalEnergy(),1e-12);
    }

    @Test
    void rotorNonthermalCollisionKeepsAngularMomentum()
    {
        Particle2DrotorWall r = rotor();
        Particle2D p = p(0.5,0.3,0.1,-1);
        // Only the particle advances, so the rotor stays at its starting phase.
        p.evolve(r.collisionTime(p,10));
        double l = angularMomentum(r,p), av = r.rotorAV;
        // Only the angular velocity change and angular momentum are checked here, not energy.
        r.collideNonthermal(p,r.collisionCode());
        assertNotEquals(av,r.rotorAV);
        assertEquals(l,angularMomentum(r,p),1e-12);
    }
}
