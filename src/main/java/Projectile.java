/**
 * A Scene made by passing 7 to its superclass; it adds nothing else.
 */
public final class Projectile extends Scene {
	public Projectile() {
		super(7);
	}
}
