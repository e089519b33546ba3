package egan.physics;

/**
 * Walls and particles both implement this, so Particle2Dbin can treat both as collision partners.
 */
public interface Particle2Dcollidable {

    /**************************************************************************************
     * This interface is implemented by any class that should be checked for collisions
     * within a Particle2Dbin.
     *************************************************************************************/

    public double collisionTime(Particle2D p, double maxTime);

    /**
     * The value is passed back to collide() so that it can select the kind of collision.
     */
    public int collisionCode();

    public void collide(Particle2D p, int code);


}
