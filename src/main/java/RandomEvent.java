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
		if (Engine.isStoryMode(((SceneNode) Engine.session.sceneNode).state.game))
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
				BuildingIterator avl = new BuildingIterator(Engine.getWorld().entities);
				
				TurnProcessor k2 = ((SceneNode) Engine.session.sceneNode).state.game.turns;
				UnitGrid grid = k2.grid;
				
				while (Engine.hasNext(avl.chain))
				{
					Unit avs = (Unit) Engine.next(avl.chain);
					Unit unit;
					
					if (avs.isActive() && !avs.isDying() && !Engine.hasStatus((unit = (Unit) avs).status, (byte) 4, unit.effects))
					{
						// each eligible unit has a 5% chance to be removed
						if (((short) (1 + Engine.nextRandom(true) % 100)) <= 5)
						{
							if (Engine.isStatic(unit))
							{
								Engine.removeUnitAt(unit.tileX, unit.tileY, false, false, grid);
								continue;
							}
							Engine.killUnit(unit, false, true, k2);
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
			RandomEvent avl;
			if ((avl = partner) != null)
			{
				avl.onKeyPressed(k);
				if (Engine.isExpired(avl))
				{
					Cell cell;
					if (Engine.isStoryMode(((SceneNode) Engine.session.sceneNode).state.game) && !avl.enabled
							&& (cell = Engine.getCell().selected).index == 2 && !Engine.isCellLocked(cell))
					{
						((SceneNode) Engine.session.sceneNode).state.game.snapshot.team.action = 14;
						Engine.getSnapshot().team.state = 4;
					}

					if (partner != null)
					{
						if (!partner.enabled)
						{
							CountdownListener o = countdown;
							CityState snap = Engine.getSnapshot();
							if (snap.session != null)
							{
								Engine.attachCountdown(o, snap.session.listeners);
								o.remaining = 1;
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
			Game game = ((SceneNode) Engine.session.sceneNode).state.game;
			if (enabled && !Engine.isMenuOpen(Engine.getMenu())
					&& cooldown <= 0
					&& !Engine.isStoryMode(game))
			{
				int math2;
				if (!enabled)
				{
					math2 = 0;
				}
				else
				{
					Cell cell = ((SceneNode) Engine.session.sceneNode).state.game.cell;
					if (Engine.isCellActive(cell) && cell.selected.index == 2)
					{
						math2 = 0;
					}
					else
					{
						math2 = 3;
					}
				}
				
				boolean flag2 = ((short) (1 + Engine.nextRandom(true) % 100)) <= math2;
				if (flag2)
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
