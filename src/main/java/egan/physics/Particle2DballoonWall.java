package egan.physics;

/**
 * A circular wall that also takes a mass. The position, radius and friction are passed to
 * Particle2DcircularWall.
 */
public class Particle2DballoonWall extends Particle2DcircularWall {

    /******************************************************************
     *
     * A Particle2DcircularWall with an additional mass field.
     *
     *****************************************************************/

    // Data fields:
    // ------------

    public double mass;  // The mass of the wall, in the same mass units as is used for
    //       the particles.


    // Methods:
    // --------

    public Particle2DballoonWall(double wcx, double wcy, double wrad,
                                 double frictionPar, double mass) {

        // Purpose: To create the wall object with the given circular wall parameters.

        super(wcx, wcy, wrad, frictionPar);
        this.mass = mass;

    }


}
