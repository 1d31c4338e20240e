/**
 * Pairs a trigger (default constructor, kind 0) with an effect (flag constructor, kind 1); kind 1
 * leaves release, hide and show to InputListener, and kind 0 leaves key presses to it. The
 * trigger's cooldown starts at 8, or at 0 and disabled in story mode, and drops by one per onShow.
 * onHide, when the trigger is enabled and cooled down, outside story mode and with no menu open,
 * deactivates it on a 3-in-100 roll (no chance while an active cell has selected index 2). Key
 * releases go to the partner, whose presses add to elapsed; once it has expired, each active,
 * non-dying unit without status 4 has a 5-in-100 roll to be removed.
 */
public final class RandomEvent extends InputListener
{

	private short kind;
	private CountdownListener countdown;
	public RandomEvent partner;
	public int cooldown;
	public int elapsed;
	public boolean enabled;
	
	public RandomEvent()
	{
		kind = 0;
		countdown = new CountdownListener();
		
		enabled = true;
		if (Engine.isStoryMode(Engine.session.sceneNode.state.game))
		{
			cooldown = 0;
			enabled = false;
		}
		else
		{
			cooldown = 8;
		}
	}
	
	public RandomEvent(boolean flag)
	{
		kind = 1;
		enabled = flag;
	}
	
	public final void onKeyPressed(int k)
	{
		if (kind != 0)
		{
			elapsed += k;
			if (Engine.isExpired(this))
			{
				BuildingIterator buildings = new BuildingIterator(Engine.getWorld().entities);
				
				TurnProcessor turns = Engine.session.sceneNode.state.game.turns;
				UnitGrid grid = turns.grid;
				
				while (Engine.hasNext(buildings.chain))
				{
					Unit unit = (Unit) Engine.next(buildings.chain);
					
					if (unit.isActive() && !unit.isDying() && !Engine.hasStatus(unit.status, (byte) 4, unit.effects))
					{
						// each eligible unit has a 5% chance to be removed
						if (((short) (1 + Engine.nextRandom(true) % 100)) <= 5)
						{
							if (Engine.isStatic(unit))
							{
								Engine.removeUnitAt(unit.tileX, unit.tileY, false, false, grid);
								continue;
							}
							Engine.killUnit(unit, false, true, turns);
						}
					}
				}
			}
		} 
		else
		{
			super.onKeyPressed(k);
		}
	}
	
	public final void onKeyReleased(int k)
	{
		if (kind != 1)
		{
			RandomEvent event;
			if ((event = partner) != null)
			{
				event.onKeyPressed(k);
				if (Engine.isExpired(event))
				{
					Cell cell;
					if (Engine.isStoryMode(Engine.session.sceneNode.state.game) && !event.enabled
							&& (cell = Engine.getCell().selected).index == 2 && !Engine.isCellLocked(cell))
					{
						Engine.session.sceneNode.state.game.snapshot.team.action = 14;
						Engine.getSnapshot().team.state = 4;
					}

					if (partner != null)
					{
						if (!partner.enabled)
						{
							CityState snap = Engine.getSnapshot();
							if (snap.session != null)
							{
								Engine.attachCountdown(countdown, snap.session.listeners);
								countdown.remaining = 1;
							}
						}
						
						partner = null;
					}
				}
			}
		}
		else
		{
			super.onKeyReleased(k);
		}
	}
	
	public final void onHide()
	{
		if (kind != 1) {
			Game game = Engine.session.sceneNode.state.game;
			if (enabled && !Engine.isMenuOpen(Engine.getMenu())
					&& cooldown <= 0
					&& !Engine.isStoryMode(game))
			{
				int chance;
				if (!enabled)
				{
					chance = 0;
				}
				else
				{
					Cell cell = Engine.session.sceneNode.state.game.cell;
					if (Engine.isCellActive(cell) && cell.selected.index == 2)
					{
						chance = 0;
					}
					else
					{
						chance = 3;
					}
				}
				
				if (((short) (1 + Engine.nextRandom(true) % 100)) <= chance)
				{
					Engine.setActive(false, this);
				}
			}
		} 
		else
		{
			super.onHide();
		}
	}
	
	public final void onShow()
	{
		if (kind != 1)
		{
			if (cooldown > 0)
			{
				cooldown--;
			}
		}
		else
		{
			super.onShow();
		}
	}
}
