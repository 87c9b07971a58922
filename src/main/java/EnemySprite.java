/*
 * Drives several kinds of game actor from one class, each behaviour being a per-tick state machine
 * over the inherited action and frame fields, with a separate update method per behaviour.
 * handleInput turns GameCanvas.keyPrevBits into a new action and update plays it out: moving,
 * jumping, falling, landing and striking. The other update methods run enemies, a projectile, area
 * blasts, pickups, drifting sprites and moving platforms. They all meet through GameCanvas.actors
 * and GameCanvas.heroIndex, taking health directly and using inAction as the gate for every hit.
 * Many fields are static, so canAct, jump speed, boosts and attack timing are shared by every
 * instance.
 */
import javax.microedition.lcdui.Image;

public final class EnemySprite extends SpriteAnimation {

	/**
	 * Start time in ms of the last strike, shared by all instances; handleInput compares it with
	 * doubleTapWindow to chain punch, kick and uppercut.
	 */
	public static long lastAttackTime = 0L;

	/**
	 * Time of the last left or right press; a second press within doubleTapWindow starts the fast
	 * run (action 2) instead of action 1.
	 */
	public long lastInputTime = 0;
	public long doubleTapWindow = 350;

	/**
	 * Number of updateBoosts calls, one per update tick, that an attack or defence boost lasts
	 * before it lapses.
	 */
	public static int effectDuration = 300;
	/**
	 * Set when the sprite lands on terrain or on a type 110 platform; nothing in this class clears
	 * it.
	 */
	public static boolean landed = false;

	/**
	 * Set on every third hit in updateAi and updateAttack; it forces aiTimer past its threshold so
	 * the next decision comes at once, and it is cleared when an attack is chosen.
	 */
	public boolean enraged;
	public int hitCount = 0;
	/**
	 * Makes updateApproach play action 6 only the first time the heroIndex actor comes within 30
	 * px across and 20 px up or down.
	 */
	public boolean targetReached = false;

	/**
	 * Corners of the rectangle that updatePatrol, updateApproach and updateStone move between;
	 * setPatrolBounds sets all four together.
	 */
	public int patrolMinX = 0;
	public int patrolMinY = 0;
	public int patrolMaxX = 0;
	public int patrolMaxY = 0;
	public int health = 0;
	public int energy = 0;
	/**
	 * Caps used by the energy and health rewards; being static, one cap holds for every actor.
	 */
	public static int maxEnergy = 0;
	public static int maxHealth = 0;
	/**
	 * While true, this actor is skipped by attackEnemies, attackPlayer, grabPlayer, projectiles,
	 * hit effects and the action 10 sweep. Hurt and attack states raise it, and their ends clear
	 * it unless the shield is up.
	 */
	public boolean inAction = false;
	/**
	 * Health taken from the heroIndex actor by attackPlayer, grabPlayer and updateProjectile, less
	 * defenseBoost.
	 */
	public int damage = 0;
	public boolean horizontalMove = false;
	public boolean moveLeft = false;

	/**
	 * weakDamage is used by punch and kick, strongDamage by the uppercut and the action 9 dash,
	 * each plus attackBoost.
	 */
	public int weakDamage = 9;
	public int strongDamage = 20;

	/**
	 * Static gate for handleInput: strikes, special moves, falls and hits from attackPlayer clear
	 * it, and the ends of those states in update set it again.
	 */
	public static boolean canAct = true;
	public static boolean jumpUsed = false;
	public static boolean jumpHeld = false;

	/**
	 * Shared movement steps in px per tick; many methods use halves (walkSpeed >> 1 is 2) or
	 * doubles (walkSpeed << 1 is 10).
	 */
	public static int walkSpeed = 5;
	public static int verticalSpeed = 5;
	public static int jumpSpeedX = 6;

	public int jumpPhase;
	/**
	 * Static vertical step, upward in jump phase 1 and downward in phase 2; every instance shares
	 * one value.
	 */
	public static int jumpVelocity = 24;

	public boolean specialActive = false;
	/**
	 * Counts update ticks of the shield started by key bit 0x80; update ends the shield after 51
	 * ticks.
	 */
	public byte specialTimer = 0;

	/**
	 * Each boost value is 10 while its flag is set and 0 otherwise. Pickups set only the flags,
	 * and updateBoosts sets the values and runs the timers.
	 */
	public static int attackBoost = 0;
	public static int defenseBoost = 0;
	public static boolean attackBoostActive = false;
	public static boolean defenseBoostActive = false;
	public static int attackBoostTimer = 0;
	public static int defenseBoostTimer = 0;

	/**
	 * Tick counter for AI waits: the decision interval in updateAi and updateAttack and the
	 * cooldown in updatePatrol and updateApproach.
	 */
	public int aiTimer = 0;
	public int targetX = 0;
	public int targetY = 0;
	/**
	 * When false, updateStone leaves the sprite where it is.
	 */
	public boolean autoMove = true;

	/**
	 * Set on a type 110 platform while the sprite stands on it; updateStone then moves the
	 * heroIndex actor by the same step, so it rides along.
	 */
	public boolean carryingHero = false;

	public EnemySprite(Image[] images, String path, int type, int width, int height) {
		super(images, path, type, width, height);
	}

	/**
	 * Reads GameCanvas.keyPrevBits and starts a new action, which update then plays out. The
	 * method does nothing while the static canAct is false, so strikes, specials and falls cannot
	 * be cut short. It checks the jump keys, then left or right, then attack, then the specials
	 * and pause. The special branches return once their energy is paid.
	 */
	public final void handleInput() {
		if (!canAct) {
			return;
		}

		// Straight-up jump. The test reduces to action != 3, so a jump cannot restart in the air.
		// jumpVelocity always starts at 20, which gives a 77 px rise in update
		// (20+17+14+11+8+5+2).
		if ((GameCanvas.keyPrevBits & 4) != 0) {
			if (action != 3
					|| (action == 1 && !jumpUsed)
					|| action == 2) {
				frame = 0;
				jumpUsed = true;

				if (action == 1) {
					jumpVelocity = 20;
				} else if (action == 2) {
					jumpVelocity = 20;

				}
				jumpVelocity = 20;
				inAction = true;
				jumpPhase = 1;
				action = 3;
				horizontalMove = false;
			}
			// Leaving the ground drops any platform carry, so updateStone stops moving this sprite
			// along.
			clearCarryFlags();
			jumpHeld = true;
		}

		else if ((GameCanvas.keyPrevBits & 0x10) != 0) {
			if (action != 3) {
				frame = 0;
				inAction = true;
				mirrored = true;
				horizontalMove = true;
				moveLeft = true;
				jumpVelocity = 20;
				jumpPhase = 1;
				action = 3;
			}
		}
		else if ((GameCanvas.keyPrevBits & 0x200) != 0) {
			if (action != 3) {
				frame = 0;
				inAction = true;
				mirrored = false;
				horizontalMove = true;
				moveLeft = false;
				jumpVelocity = 20;
				jumpPhase = 1;
				action = 3;
			}
		}

		// Left press. In the air it only steers. While running it is ignored in the fast run
		// (action 2) and in a run already facing left. Otherwise it turns the sprite and starts a
		// run.
		if ((GameCanvas.keyPrevBits & 1) != 0) {
			if (action == 3) {
				horizontalMove = true;
				moveLeft = true;
				mirrored = true;
			} else if ((action == 1 || action == 2)
					&& !(action == 1 && !mirrored)) {
			} else {
				frame = 0;
				mirrored = true;
				// Example: presses 300 ms apart give action 2; presses 400 ms apart give action 1.
				if (System.currentTimeMillis() - lastInputTime <= doubleTapWindow) {
					action = 2;
				} else {
					action = 1;
				}

				lastInputTime = System.currentTimeMillis();
			}
			jumpHeld = false;
		}

		else if ((GameCanvas.keyPrevBits & 2) != 0) {
			if (action == 3) {
				horizontalMove = true;
				moveLeft = false;
				mirrored = false;
			} else if ((action == 1 || action == 2)
					&& !(action == 1 && mirrored == true)) {

			} else {
				frame = 0;
				mirrored = false;
				if (System.currentTimeMillis() - lastInputTime <= doubleTapWindow) {
					action = 2;
				} else {

					action = 1;
				}

				lastInputTime = System.currentTimeMillis();
			}
			jumpHeld = false;
		}

		else if ((GameCanvas.keyPrevBits & 0x20) != 0) {

			// Probes down to the next tile boundary, so an attack starts only when standing on
			// terrain or a platform. With tileHeight 16 and posY 37, the probe offset is 11.
			if (!hitsTerrain(0, GameCanvas.tileHeight - (posY % GameCanvas.tileHeight))) {
				// When the platform probe finds a platform, it also snaps posY onto it. With
				// neither terrain nor a platform below, the attack is refused.
				if (landOnPlatform(0, jumpVelocity)) {
				} else {
					return;
				}
			}
			frame = 0;

			// lastStrike records which strike last finished (4 punch, 5 kick, 6 uppercut). A press
			// within doubleTapWindow ms of the last attack continues the chain; otherwise a punch
			// starts.
			if (SpriteAnimation.lastStrike == 5) {
				if (System.currentTimeMillis() - lastAttackTime < doubleTapWindow) {
					action = 6;
					frame = 0;
				} else {
					action = 4;
				}
			} else if (SpriteAnimation.lastStrike == 4) {
				if (System.currentTimeMillis() - lastAttackTime < doubleTapWindow) {
					action = 5;

				} else {
					action = 4;
				}
			} else
				action = 4;

			// Damage is dealt once, here at the start of the strike, with the box 10 px toward the
			// facing side; update only animates the strike afterward.
			canAct = false;
			lastAttackTime = System.currentTimeMillis();
			if (mirrored) {
				if (action == 6) {
					attackEnemies(-10, 0, strongDamage);
				} else {
					attackEnemies(-10, 0, weakDamage);
				}
			}

			else {
				if (action == 6) {
					attackEnemies(10, 0, strongDamage);
				} else {
					attackEnemies(10, 0, weakDamage);
				}
			}
		}

		// Energy must stay above zero after paying: with 50 energy the 50-point shield does
		// nothing, and with 60 it leaves 10.
		if ((GameCanvas.keyPrevBits & 0x80) != 0) {

			if (energy - 50 > 0) {
				energy -= 50;
				specialActive = true;
				inAction = true;
				return;
			}
		} else if ((GameCanvas.keyPrevBits & 0x400) != 0) {
			if (action != 3) {
				if (energy - 40 > 0) {
					energy -= 40;
					action = 10;
					frame = 0;
					canAct = false;
					inAction = true;
					return;
				}
			}
		} else if ((GameCanvas.keyPrevBits & 0x1000) != 0) {
			if (action != 3) {
				if (energy - 50 > 0) {
					energy -= 50;
					action = 9;
					frame = 0;
					canAct = false;
					inAction = true;
					return;
				}
			}
		} else if ((GameCanvas.keyPrevBits & 0x2000) != 0) {
			// Pause clears pending keys both here and through resetKeys, and leaves the sprite
			// idle.
			GameCanvas.keyPrevBits = 0;
			action = 0;
			GameCanvas.gamePaused = true;
			GameCanvas.gameState = 9;
			GameCanvas.resetKeys();
		}
	}

	/**
	 * Starts a fall and returns true when neither terrain nor a platform lies under the foot; the
	 * caller must then skip its own step. The fall begins in phase 2 at speed 0, so update
	 * accelerates it from 4. If the probe finds a platform, it snaps posY onto it.
	 */
	private boolean tryDropThrough() {
		if (hitsTerrain(0, GameCanvas.tileHeight - (posY % GameCanvas.tileHeight))) {
			return false;
		}
		if (landOnPlatform(0, 20)) {
			return false;
		}
		jumpVelocity = 0;
		action = 3;

		jumpPhase = 2;
		horizontalMove = false;
		canAct = false;
		clearCarryFlags();
		return true;
	}

	/**
	 * Runs once per update tick. A boost just switched on takes the value 10 on this tick and
	 * lapses when its timer passes effectDuration, which is tick 301 with the default 300.
	 * Switching a boost on again while it runs does not restart its timer.
	 */
	private static void updateBoosts() {
		if (attackBoostActive) {
			attackBoostTimer++;
			if (attackBoostTimer > effectDuration) {
				attackBoostActive = false;
				attackBoost = 0;
				attackBoostTimer = 0;
			} else {
				attackBoost = 10;
			}
		}
		if (defenseBoostActive) {
			defenseBoostTimer++;
			if (defenseBoostTimer > effectDuration) {
				defenseBoostTimer = 0;
				defenseBoost = 0;
				defenseBoostActive = false;
			} else {
				defenseBoost = 10;
			}
		}
	}

	/**
	 * Advances the current action by one tick. Boost timers and the shield run first, even while
	 * the sprite is hidden; everything else needs visible. Each case ends its state by setting
	 * action and frame, and most restore canAct and clear inAction unless the shield is holding
	 * it.
	 */
	public final void update() {

		updateBoosts();

		// The shield follows this sprite and keeps the heroIndex actor's inAction set, which every
		// enemy hit path checks, for 51 ticks (specialTimer 1 to 51).
		if (specialActive == true) {
			GameCanvas.heroProtect.visible = true;
			GameCanvas.heroProtect.posX = posX;
			GameCanvas.heroProtect.posY = posY;

			specialTimer++;
			GameCanvas.actors[GameCanvas.heroIndex].inAction = true;

			if (specialTimer > 50) {
				GameCanvas.heroProtect.visible = false;
				specialActive = false;
				specialTimer = 0;
				GameCanvas.actors[GameCanvas.heroIndex].inAction = false;
			}
		}

		if (!visible) {
			return;
		}

		switch (action) {
		case 0: // idle
		{
			canAct = true;
			frame++;
			// Idle also probes for ground on every tick, so standing over a gap or a platform that
			// has moved away starts a fall.
			tryDropThrough();
			if (inAction) {
				if (!specialActive) {
					inAction = false;
				}
			}
			frame %= frames[action].length;

		}
			break;

		case 1: // Run
		case 2: {
			tryDropThrough();
			frame++;

			// Releasing all keys returns the sprite to idle. The step below still runs on this
			// tick, as an action 1 style step of walkSpeed with an item check.
			if (GameCanvas.keyPrevBits == 0) {
				action = 0;
				frame = 0;
			}

			if (jumpHeld) {
				if (jumpUsed) {
				}
			} else {
				// Only the walk moves by walkSpeed and checks for a dropped item; action 2 moves
				// 10 px and skips the pickup. Terrain at the next step blocks the move entirely.
				if (mirrored) {
					if (isStuck()) {
					} else if (hitsTerrain(-walkSpeed, 0)) {
					} else {
						if (action == 2) {
							posX -= walkSpeed << 1;
						} else {

							collectItem(-walkSpeed, 0);
							posX -= walkSpeed;
						}
					}
				} else {
					if (isStuck()) {
					} else if (hitsTerrain(walkSpeed, 0)) {
					} else {
						if (action == 2) {
							posX += walkSpeed << 1;
						} else {
							collectItem(walkSpeed, 0);
							posX += walkSpeed;
						}
					}
				}
			}

			frame %= frames[action].length;

		}
			break;

		case 3: // Jump
		{
			// Phase 1 rises; phase 2 falls until the sprite meets ground, a platform or the bottom
			// of the map.
			switch (jumpPhase) {
			case 1: {
				if (horizontalMove) {
					if (moveLeft) {
						// The terrain probe already includes this tick's rise, so a wall at the
						// new height stops the sideways drift.
						if (!hitsTerrain(-jumpSpeedX, -jumpVelocity)) {
							posX -= jumpSpeedX;
						}
					} else {
						if (!hitsTerrain(jumpSpeedX, -jumpVelocity)) {
							posX += jumpSpeedX;
						}
					}
				}

				// Traced from 20: the rise takes steps of 20, 17, 14, 11, 8, 5 and 2 on frames 0
				// to 6, and frame 6 then switches to the fall at speed 0.
				posY -= jumpVelocity;
				jumpVelocity -= 3;

				if (frame == 6) {
					jumpPhase = 2;
					jumpVelocity = 0;
				}

				frame++;
			}
				break;

			case 2: {

				// While revived is set the fall speed stays at 2. Otherwise it grows by 4 per
				// tick (4, 8, 12, 16, 20) and is capped at 23.
				if (GameCanvas.revived) {
					jumpVelocity = 2;
				}

				else if (!GameCanvas.revived) {
					jumpVelocity += 4;
				}

				if (jumpVelocity > 23) {
					jumpVelocity = 23;
				}

				if (horizontalMove) {
					if (moveLeft) {
						if (!hitsTerrain(-jumpSpeedX, jumpVelocity)) {
							if (!landOnPlatform(-jumpSpeedX, jumpVelocity)) {
								posX -= jumpSpeedX;
							}
						}
					} else {
						if (!hitsTerrain(jumpSpeedX, jumpVelocity)) {
							if (!landOnPlatform(jumpSpeedX, jumpVelocity)) {
								posX += jumpSpeedX;
							}
						}
					}
				}

				// Platforms are tested at the full step and at half of it, before posY moves. On a
				// hit, landOnPlatform has already placed posY on the platform.
				if (landOnPlatform(0, jumpVelocity)) {
					frame = 0;
					action = 0;
					if (inAction) {
						if (!specialActive) {
							inAction = false;
						}
					}

					return;
				}

				if (landOnPlatform(0, jumpVelocity >> 1)) {
					frame = 0;
					action = 0;
					if (inAction) {
						if (!specialActive) {
							inAction = false;
						}
					}
					return;
				}

				posY += jumpVelocity;
				// Falling below the map (tileHeight * mapRows) kills the sprite outright and clamps
				// posY to the bottom edge.
				if (posY >= GameCanvas.tileHeight * GameCanvas.mapRows) {
					frame = 0;
					action = 8;
					canAct = false;
					health = 0;

					posY = GameCanvas.tileHeight * GameCanvas.mapRows;
					return;
				} else {
					// The probe runs from the new foot down to the next tile boundary.
					if (hitsTerrain(0, GameCanvas.tileHeight - (posY % GameCanvas.tileHeight))) {
						frame = 0;
						if (GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 5)
						{
							// Snaps the foot to the top of the tile row, plus 5 on levels 3 to 5
							// to match hitsTerrain. With tileHeight 16, posY 37 becomes 32 (37 on
							// those levels).
							posY = (posY / GameCanvas.tileHeight) * GameCanvas.tileHeight + 5;
						} else
							posY = (posY / GameCanvas.tileHeight) * GameCanvas.tileHeight;
						action = 0;
						if (inAction) {
							if (!specialActive) {
								inAction = false;
							}
						}
						clearCarryFlags();
						landed = true;
						GameCanvas.revived = false;

						// Any landing on terrain also clears the heroIndex actor's inAction,
						// whatever the shield state.
						GameCanvas.actors[GameCanvas.heroIndex].inAction = false;
						return;
					}
				}

				// canAct returns from frame 3 of the fall, so left and right presses steer in
				// mid-air. frame stops growing at 10.
				if (frame > 2) {
					canAct = true;
				}

				if (frame <= 9) {
					frame++;
				}
			}
				break;

			default:
				break;
			}

			if (frame == frameCount()) {
				frame = 0;
			}

		}
			break;

		// At the end of the punch, lastStrike becomes 4. If the attack key is still held, the kick
		// follows at once and lastAttackTime is refreshed; otherwise the sprite idles with canAct
		// restored.
		case 4: // punch
		{
			frame++;
			if (frame == frameCount()) {
				SpriteAnimation.lastStrike = 4;
				if (inAction) {
					if (!specialActive) {
						inAction = false;
					}
				}
				if ((GameCanvas.keyPrevBits & 0x20) != 0) {
					frame = 0;
					action = 5;
					lastAttackTime = System.currentTimeMillis();
				} else {
					canAct = true;
					action = 0;
				}
			}
			frame %= frames[action].length;

		}
			break;

		// Ends with lastStrike 5, so an attack press within doubleTapWindow gives the uppercut.
		case 5: // Kick
		{
			frame++;
			if (frame == frameCount()) {
				if (inAction) {
					if (!specialActive) {
						inAction = false;
					}
				}
				canAct = true;
				SpriteAnimation.lastStrike = 5;
				action = 0;
			}
			frame %= frames[action].length;

		}
			break;

		case 6: // Uppercut
		{
			frame++;
			if (frame == frameCount()) {
				frame = 0;
				SpriteAnimation.lastStrike = 6;
				action = 0;
				canAct = true;
				if (inAction) {
					if (!specialActive) {
						inAction = false;
						return;
					}
				}
			}
		}
			break;

		// Enemy hits put the sprite here and clear canAct. At the end it dies (action 8) if health
		// is 0 or less, and otherwise idles.
		case 7: // hurt
		{
			frame++;
			if (frame == frameCount()) {
				frame = 0;
				action = 0;
				canAct = true;
				if (inAction) {
					if (!specialActive) {
						inAction = false;
					}
				}
				if (health <= 0) {
					canAct = false;
					action = 8;
					return;
				}

			}
		}
			break;

		// Plays the death once and hides the sprite; canAct stays false, so input remains blocked.
		case 8: // die
		{
			frame++;
				if (frame == frameCount()) {
					frame = 0;
					visible = false;
					canAct = false;
					if (inAction) {
						if (!specialActive) {
							inAction = false;
							return;
						}

					}

				}
		}
			break;

		// Dash. It falls if unsupported; otherwise it moves 10 px per tick, hitting with
		// strongDamage in the box at the new step. It ends one frame before the animation length.
		case 9: {
			if (tryDropThrough()) {
				return;
			}

			nextFrame();
			if (mirrored) {
				attackEnemies(-walkSpeed << 1, 0, strongDamage);
				posX -= walkSpeed << 1;
			} else {
				attackEnemies(walkSpeed << 1, 0, strongDamage);
				posX += walkSpeed << 1;
			}

			if (frame == frameCount() - 1) {
				frame = 0;
				action = 0;
				if (inAction) {
					if (!specialActive) {
						inAction = false;
					}
				}
				canAct = true;
				return;
			}

		}
			break;

		// Area strike. From frame 8, every other actor within 70 px on the side the heroIndex
		// actor faces, and within 20 px vertically (10 for type 5), loses 20 plus attackBoost and
		// gets its hit action, unless it is already inAction.
		case 10: {
			frame++;
			if (frame == frameCount()) {
				frame = 0;
				action = 0;
				canAct = true;
				if (inAction) {
					if (!specialActive) {
						inAction = false;
					}
				}
			}

			if (frame >= 8) {
				for (int i = 0; i < GameCanvas.actors.length; i++) {
					if (!equals(GameCanvas.actors[i])) {

						// The hit action depends on type: 3 for type 2, 4 for type 5, and 2 for
						// types 50 to 100. These are the same numbers attackEnemies uses.
						switch (GameCanvas.actors[i].type) {


						case 2:
							if (GameCanvas.actors[GameCanvas.heroIndex].mirrored == false) {
								if (GameCanvas.actors[i].posX >= posX) {
									if (Math.abs(posX - GameCanvas.actors[i].posX) < 70)
										if (Math.abs(posY - GameCanvas.actors[i].posY) < 20)
											if (!GameCanvas.actors[i].inAction) {
												GameCanvas.actors[i].setAction(3);
												GameCanvas.actors[i].health -= 20 + attackBoost;
												GameCanvas.actors[i].inAction = true;
											}
								}
							} else if (GameCanvas.actors[GameCanvas.heroIndex].mirrored == true) {
								if (GameCanvas.actors[i].posX <= posX) {
									if (Math.abs(posX - GameCanvas.actors[i].posX) < 70)
										if (Math.abs(posY - GameCanvas.actors[i].posY) < 20)
											if (!GameCanvas.actors[i].inAction) {
												GameCanvas.actors[i].setAction(3);
												GameCanvas.actors[i].health -= 20 + attackBoost;
												GameCanvas.actors[i].inAction = true;
											}
								}
							}
							break;

						case 5:
							if (GameCanvas.actors[GameCanvas.heroIndex].mirrored == false) {
								if (GameCanvas.actors[i].posX >= posX) {
									if (Math.abs(posX - GameCanvas.actors[i].posX) < 70)
										if (Math.abs(posY - GameCanvas.actors[i].posY) < 10)
											if (!GameCanvas.actors[i].inAction) {
												GameCanvas.actors[i].setAction(4);

												GameCanvas.actors[i].health -= 20 + attackBoost;
												GameCanvas.actors[i].inAction = true;
											}
								}
							} else if (GameCanvas.actors[GameCanvas.heroIndex].mirrored == true) {
								if (GameCanvas.actors[i].posX <= posX) {
									if (Math.abs(posX - GameCanvas.actors[i].posX) < 70)
										if (Math.abs(posY - GameCanvas.actors[i].posY) < 10)
											if (!GameCanvas.actors[i].inAction) {
												GameCanvas.actors[i].setAction(4);
												GameCanvas.actors[i].health -= 20 + attackBoost;
												GameCanvas.actors[i].inAction = true;
											}
								}
							}
							break;

						case 50:
						case 60:
						case 70:
						case 80:
						case 90:
						case 100:
							if (GameCanvas.actors[GameCanvas.heroIndex].mirrored == false) {
								if (GameCanvas.actors[i].posX >= posX) {
									if (Math.abs(posX - GameCanvas.actors[i].posX) < 70)
										if (Math.abs(posY - GameCanvas.actors[i].posY) < 20)
											if (!GameCanvas.actors[i].inAction) {
												GameCanvas.actors[i].setAction(2);
												GameCanvas.actors[i].health -= 20 + attackBoost;
												GameCanvas.actors[i].inAction = true;
											}
								}
							} else if (GameCanvas.actors[GameCanvas.heroIndex].mirrored == true) {
								if (GameCanvas.actors[i].posX <= posX) {
									if (Math.abs(posX - GameCanvas.actors[i].posX) < 70)
										if (Math.abs(posY - GameCanvas.actors[i].posY) < 20)
											if (!GameCanvas.actors[i].inAction) {
												GameCanvas.actors[i].setAction(2);
												GameCanvas.actors[i].health -= 20 + attackBoost;
												GameCanvas.actors[i].inAction = true;
											}
								}
							}

						}
					}
				}
			}

		}
			break;
		}
	}

	
	
	/**
	 * Moves 7 px sideways per tick (right when mirrored) and 7 px down. If it touches the
	 * heroIndex actor while that actor is not inAction, it deals damage less defenseBoost, sets
	 * action 7 and vanishes. Otherwise it vanishes when frame reaches the animation length.
	 */
	public final void updateProjectile() {
		if (!visible)
			return;

		frame++;

		if (mirrored) {
			posX = posX + walkSpeed + 2;
		} else {
			posX -= walkSpeed + 2;
		}

		posY += verticalSpeed + 2;

		// overlapsPlayer is false whenever scrollEnabled is off, so no hit can land then.
		if (overlapsPlayer(0, 0)) {
			if (!GameCanvas.actors[GameCanvas.heroIndex].inAction) {

				GameCanvas.actors[GameCanvas.heroIndex].setAction(7);
				GameCanvas.actors[GameCanvas.heroIndex].health -= (damage - defenseBoost);
				GameCanvas.actors[GameCanvas.heroIndex].inAction = true;

				visible = false;
			}
		}

		if (frame == frames[action].length) {
			frame = 0;
			visible = false;
		}
	}

	/**
	 * State machine: 5 waits and decides, 0 walks to targetX, 1 strikes at close range, 2 launches
	 * GameCanvas.bossFire, 3 takes a hit and 4 dies. Every walk and attack returns to 5.
	 */
	public final void updateAi() {
		if (!visible)
			return;

		switch (action) {
		case 0:
			// Steps of walkSpeed - 1 (4 px); once within 4 px of targetX, it stops and decides
			// again. mirrored true means it is moving right.
			if (Math.abs(posX - targetX) >= walkSpeed - 1) {
				if (posX <= targetX) {
					posX += walkSpeed - 1;
					mirrored = true;
				} else {
					posX -= walkSpeed - 1;
					mirrored = false;
				}
			} else {
				setAction(5);
			}
			break;
		case 1:
			nextFrame();

			// The grab is tried only on frame 3, with the box shifted by walkSpeed << 1 (10 px).
			// grabPlayer leaves this sprite's action unchanged.
			if (frame == 3) {
				if (collidesPlayer(walkSpeed << 1, 0)) {
					grabPlayer(mirrored);
				}
			}

			if (frame == frameCount() - 1) {
				setAction(5);
			}

			break;

		case 2:
			// The fireball starts 17 px ahead and 54 px up, facing the heroIndex actor.
			if (frame == 2) {
				GameCanvas.bossFire.visible = true;
				GameCanvas.bossFire.frame = 0;
				if (posX < GameCanvas.actors[GameCanvas.heroIndex].posX) {
					GameCanvas.bossFire.mirrored = true;
				} else {
					GameCanvas.bossFire.mirrored = false;
				}
				if (GameCanvas.bossFire.mirrored == true) {
					GameCanvas.bossFire.setPosition(posX + 17, posY - 54);
				} else {
					GameCanvas.bossFire.setPosition(posX - 17, posY - 54);
				}
			}
			nextFrame();

			if (frame == frameCount() - 1) {
				setAction(5);

			}
			break;

		case 3:
			nextFrame();
			// Every third hit sets enraged; health then picks death (4) or a new decision (5).
			if (frame == frameCount() - 1) {
				hitCount++;
				if (hitCount >= 3) {
					hitCount = 0;
					setAction(5);
					enraged = true;
				}
				if (health <= 0) {
					setAction(4);
				} else {
					setAction(5);
				}
				inAction = false;
			}
			break;

		case 4:
			nextFrame();
			if (frame == frameCount() - 1) {
				visible = false;

			}
			break;

		case 5:
			// While GameCanvas.revived is set, the AI stays frozen in this state.
			if (GameCanvas.revived) {
				return;
			}
			nextFrame();
			aiTimer++;

			if (enraged == true) {
				aiTimer = 16;
			}

			// Decides every 15 ticks, or at once when enraged. Under 30 px it uses melee, under 90
			// px it fires, and within a screen it repositions to 80 px on its own side of the
			// hero. Otherwise it heads to savedPosX.
			if (aiTimer >= 15) {
				aiTimer = 0;

				if (Math.abs(GameCanvas.actors[GameCanvas.heroIndex].posX - posX) < 30) {
					if (posX < GameCanvas.actors[GameCanvas.heroIndex].posX) {
						mirrored = true;
					} else {
						mirrored = false;
					}

					setAction(1);
					if (enraged == true) {
						enraged = false;
					}
					return;
				} else if (Math.abs(GameCanvas.actors[GameCanvas.heroIndex].posX - posX) < 90) {
					if (posX < GameCanvas.actors[GameCanvas.heroIndex].posX) {
						mirrored = true;
					} else {
						mirrored = false;
					}
					setAction(2);
					if (enraged == true) {
						enraged = false;
					}
					return;

				} else if (Math.abs(GameCanvas.actors[GameCanvas.heroIndex].posX - posX) < GameCanvas.screenWidth) {
					// Example: with the heroIndex actor at x 200 and this sprite at 300, targetX
					// becomes 280.
					if (GameCanvas.actors[GameCanvas.heroIndex].posX < posX) {
						targetX = GameCanvas.actors[GameCanvas.heroIndex].posX + 80;
					} else {
						targetX = GameCanvas.actors[GameCanvas.heroIndex].posX - 80;
					}
					setAction(0);
					return;
				} else {
					// savedPosX comes from SpriteAnimation.
					targetX = savedPosX;
					setAction(0);
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * State machine: 0 waits, 1 to 3 attack by placing GameCanvas.buddhaEffect with action 0, 1 or
	 * 2, 4 takes a hit and 5 dies. Each attack returns to 0 on its last frame.
	 */
	public final void updateAttack() {
		if (!visible) {
			return;
		}

		switch (action) {
		case 0: // idle
			if (GameCanvas.revived) {
				return;
			}

			nextFrame();

			aiTimer++;

			if (enraged == true) {
				aiTimer = 16;
			}

			// At 15 ticks the heroIndex actor's position is stored as the aim, and the choice
			// comes at 30, so the aim is 15 ticks old. Enraged skips both waits, going to 16 and
			// then 30 in one tick.
			if (aiTimer >= 15) {
				targetX = GameCanvas.actors[GameCanvas.heroIndex].posX;
				targetY = GameCanvas.actors[GameCanvas.heroIndex].posY;

				if (enraged == true) {
					aiTimer = 30;
				}
			}

			if (aiTimer >= 30) {
				aiTimer = 0;

				// Only within 110 px: r under 10 gives action 1, under 20 gives action 2, and
				// otherwise action 3. Enraged is cleared only when an attack is chosen.
				if (Math.abs(posX - GameCanvas.actors[GameCanvas.heroIndex].posX) < 110) {
					int r = SpriteAnimation.randomInRange(0, 30);

					int next;
					if (r < 10) {
						next = 1;
					} else if (r < 20) {
						next = 2;
					} else {
						next = 3;
					}
					setAction(next);
					if (enraged == true) {
						enraged = false;
						return;
					}
				}
			}

			break;
		case 1: {

			// Action 1 places the effect 20 px up and left of this sprite; actions 2 and 3 place
			// it at the stored targetX.
			if (frame == 7) {
				GameCanvas.buddhaEffect.visible = true;
				GameCanvas.buddhaEffect.setPosition(posX - (20), posY - (20));
				GameCanvas.buddhaEffect.action = 0;
			}

			if (frame == frameCount() - 1) {
				setAction(0);
				inAction = false;
			}
			nextFrame();
		}
			break;

		case 2: {
			if (frame == 7) {
				GameCanvas.buddhaEffect.visible = true;

				GameCanvas.buddhaEffect.setPosition(targetX, posY);
				GameCanvas.buddhaEffect.setAction(1);
			}

			if (frame == frameCount() - 1) {
				setAction(0);
				inAction = false;
			}

			nextFrame();
		}
			break;

		case 3: {
			nextFrame();

			if (frame == 6) {
				GameCanvas.buddhaEffect.visible = true;

				GameCanvas.buddhaEffect.setPosition(targetX, posY);
				GameCanvas.buddhaEffect.setAction(2);
			}

			if (frame == frameCount() - 1) {
				setAction(0);
				inAction = false;
			}
		}
			break;

		case 4:

			// Every third hit leaves inAction set and sets enraged; health then picks death (5) or
			// idle (0).
			if (frame == frameCount() - 1) {
				hitCount++;
				if (hitCount >= 3) {
					inAction = true;
					hitCount = 0;
					setAction(0);
					enraged = true;
				} else {
					inAction = false;
				}
				if (health <= 0) {
					setAction(5);
				} else {
					setAction(0);
				}

			}
			nextFrame();
			break;

		case 5:
			if (frame == frameCount() - 1) {
				visible = false;
			}

			nextFrame();
			break;

		}

	}

	/**
	 * Each action is one blast that, from frame 1, hurts the heroIndex actor when its posX is
	 * close enough: 80 px for 30 damage, 20 px for 15, and 40 px for 35, each less defenseBoost.
	 * Only the horizontal distance counts. The target's inAction allows one hit until its hurt
	 * ends. The last frame hides GameCanvas.buddhaEffect.
	 */
	public final void updateHitEffect() {
		if (!visible)
			return;

		switch (action) {
		case 0: {

			if (frame >= 1) {
				if (Math.abs(posX - GameCanvas.actors[GameCanvas.heroIndex].posX) < 80) {
					if (!GameCanvas.actors[GameCanvas.heroIndex].inAction) {
						GameCanvas.actors[GameCanvas.heroIndex].setAction(7);
						// Example: with defenseBoost 10 this takes 20 health.
						GameCanvas.actors[GameCanvas.heroIndex].health -= (30 - defenseBoost);
						GameCanvas.actors[GameCanvas.heroIndex].inAction = true;
					}
				}
			}

			if (frame == frameCount() - 1) {
				GameCanvas.buddhaEffect.visible = false;
			}
			nextFrame();
		}
			break;

		case 1: {

			if (frame >= 1) {
				if (Math.abs(posX - GameCanvas.actors[GameCanvas.heroIndex].posX) < 20) {
					if (!GameCanvas.actors[GameCanvas.heroIndex].inAction) {
						GameCanvas.actors[GameCanvas.heroIndex].setAction(7);
						GameCanvas.actors[GameCanvas.heroIndex].health -= (15 - defenseBoost);
						GameCanvas.actors[GameCanvas.heroIndex].inAction = true;
					}
				}
			}

			if (frame == frameCount() - 1) {
				GameCanvas.buddhaEffect.visible = false;
			}
			nextFrame();
		}
			break;

		case 2: {

			if (frame >= 1) {
				if (Math.abs(posX - GameCanvas.actors[GameCanvas.heroIndex].posX) < 40) {
					if (!GameCanvas.actors[GameCanvas.heroIndex].inAction) {
						GameCanvas.actors[GameCanvas.heroIndex].setAction(7);
						GameCanvas.actors[GameCanvas.heroIndex].health -= (35 - defenseBoost);
						GameCanvas.actors[GameCanvas.heroIndex].inAction = true;
					}
				}
			}

			if (frame == frameCount() - 1) {
				GameCanvas.buddhaEffect.visible = false;
			}

			nextFrame();
		}
			break;
		}

	}

	/**
	 * Loops action 0 only; any other action stays frozen.
	 */
	public final void updateIdle() {
		if (!visible) {
			return;
		}

		switch (action) {

		case 0:

			nextFrame();
			if (frame == frameCount() - 1) {
				frame = 0;
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Moves left 2 px (walkSpeed >> 1) per tick in actions 0 to 2, with no collision or bounds
	 * check.
	 */
	public final void updateDrift() {
		if (!visible) {
			return;
		}

		switch (action) {
		case 0: {
			nextFrame();

			posX -= walkSpeed >> 1;
		}
			break;

		case 1: {
			nextFrame();

			posX -= walkSpeed >> 1;
		}
			break;

		case 2: {
			nextFrame();
			posX -= walkSpeed >> 1;
		}
			break;

		default:
			break;
		}

	}

	/**
	 * Stays closed (action 0) until the heroIndex actor is in action 4 and touches it, with the
	 * box shifted 5 px. It then opens (action 1), shows the hint and grants one random reward.
	 * Action 1 stops advancing at frame 2.
	 */
	public final void updatePickup() {
		if (!visible) {
			return;
		}

		switch (action) {
		case 0: {
			nextFrame();

			if (GameCanvas.actors[GameCanvas.heroIndex].action == 4) {
				if (collidesPlayer(walkSpeed, 0)) {
					setAction(1);
					GameCanvas.hintVisible = true;
					// r under 10 gives 20 energy, under 20 gives 50 health, each capped at the
					// static max; under 30 gives the attack boost, and otherwise the defence
					// boost. hintType 1 to 4 records which. Example: health 180 with maxHealth 200
					// becomes 200.
					int r = SpriteAnimation.randomInRange(0, 40);
					if (r < 10) {
						if (GameCanvas.actors[GameCanvas.heroIndex].energy + 20 > maxEnergy) {
							GameCanvas.actors[GameCanvas.heroIndex].energy = maxEnergy;
						} else {
							GameCanvas.actors[GameCanvas.heroIndex].energy += 20;
						}
						GameCanvas.hintType = 1;
						return;
					} else if (r < 20) {
						GameCanvas.hintType = 2;
						if (GameCanvas.actors[GameCanvas.heroIndex].health + 50 > maxHealth) {
							GameCanvas.actors[GameCanvas.heroIndex].health = maxHealth;
						} else {
							GameCanvas.actors[GameCanvas.heroIndex].health += 50;
						}
						return;
					} else if (r < 30) {
						attackBoostActive = true;
						GameCanvas.hintType = 3;
						return;
					} else {
						defenseBoostActive = true;

						GameCanvas.hintType = 4;
						return;
					}

				}
			}

			if (frame == frameCount() - 1) {
				frame = 0;
			}

		}
			break;

		case 1:
			if (frame == 2) {

			} else {
				nextFrame();
			}

			break;

		}

	}

	/**
	 * False whenever scrollEnabled is off, whatever the positions.
	 */
	private boolean overlapsPlayer(int offsetX, int offsetY) {
		if (GameCanvas.scrollEnabled) {
			return overlapsSprite(GameCanvas.actors[GameCanvas.heroIndex], offsetX, offsetY);
		}
		return false;
	}

	private final boolean overlapsSprite(EnemySprite other, int offsetX, int offsetY) {
		if (visible) {
			if (other.visible) {
				// The other box is as tall as the other sprite and raised 10 px. This box is half
				// as tall as this sprite.
				int otherLeft = other.posX - (other.width >> 1);
				int otherTop = other.posY - other.height - 10;
				int otherRight = otherLeft + other.width;
				int otherBottom = otherTop + other.height;

				int thisLeft = posX + offsetX - (width >> 1);
				int thisTop = posY + offsetY - (height >> 1);
				int thisRight = thisLeft + width;
				int thisBottom = thisTop + (height >> 1);

				// Example: another sprite at posY 100 with height 40 spans 50 to 90. This sprite
				// at posY 80 with height 20 spans 70 to 80, so they overlap vertically.
				if ((thisLeft < otherRight) && (thisTop < otherBottom) && (thisRight > otherLeft)
						&& (thisBottom > otherTop)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Enemy that patrols between patrolMinX and patrolMaxX. States: 0 walks and chases, 1 attacks,
	 * 2 takes a hit, 3 dies, 4 cools down. Type 50 reads mirrored the other way round throughout.
	 */
	public final void updatePatrol() {
		if (!visible) {
			return;
		}

		switch (action) {
		case 0: {
			if (GameCanvas.revived) {

				return;
			}

			// Contact ends the tick. attackPlayer itself puts types 50 to 100 into action 1, and
			// type 50 passes the opposite facing.
			if (collidesPlayer(walkSpeed, 0)) {
				if (type == 50) {
					attackPlayer(!mirrored);

				} else
					attackPlayer(mirrored);

				return;
			}

			// The target becomes the heroIndex actor's x only while that actor is inside the
			// patrol range and within 20 px vertically; otherwise the current target stays.
			if (GameCanvas.actors[GameCanvas.heroIndex].posX <= patrolMaxX) {
				if (GameCanvas.actors[GameCanvas.heroIndex].posX >= patrolMinX) {
					if (Math.abs(posY - GameCanvas.actors[GameCanvas.heroIndex].posY) < 20) {
						targetX = GameCanvas.actors[GameCanvas.heroIndex].posX;
					}
				}
			}

			if (posX <= targetX) {
				posX += walkSpeed >> 1;
				if (type != 50) {
					mirrored = true;
				} else
					mirrored = false;

			} else {
				posX -= walkSpeed >> 1;

				if (type == 50) {
					mirrored = true;
				} else
					mirrored = false;

			}

			// Within 2 px of the target, it turns toward patrolMinX after reaching patrolMaxX, and
			// toward patrolMaxX otherwise, including after reaching a chased position.
			if (Math.abs(posX - targetX) < walkSpeed >> 1) {
				if (targetX == patrolMaxX) {
					targetX = patrolMinX;

				} else {
					targetX = patrolMaxX;

				}

			}

			nextFrame();
		}
			break;

		case 1:
			if (posX <= GameCanvas.actors[GameCanvas.heroIndex].posX) {

				if (type != 50) {
					mirrored = true;
				} else {
					mirrored = false;
				}
			} else {

				if (type == 50) {
					mirrored = true;
				} else {
					mirrored = false;
				}
			}

			frame++;
			// Each tick within 40 px tries attackPlayer, which lands only if the heroIndex actor
			// is not inAction. Type 80 goes straight to the cooldown after its try.
			if (Math.abs(posX - GameCanvas.actors[GameCanvas.heroIndex].posX) < 40) {
				if (type == 50) {
					attackPlayer(!mirrored);
				} else {
					attackPlayer(mirrored);
					if (type == 80) {
						setAction(4);
					}

				}

			}

			if (frame == frameCount() - 1) {
				setAction(4);
			}
			break;

		case 2:

			nextFrame();

			// Each hit counts. Health of 0 or less leads to death (3), every third hit to a
			// counterattack facing the heroIndex actor, and other hits to the cooldown (4).
			if (frame == frameCount() - 1) {
				inAction = false;
				hitCount++;
				if (health <= 0) {
					setAction(3);
					return;
				}
				if (hitCount >= 3) {
					hitCount = 0;
					setAction(1);
					if (posX < GameCanvas.actors[GameCanvas.heroIndex].posX) {
						if (type == 50) {
							mirrored = false;
						} else {
							mirrored = true;
						}
					} else {
						if (type == 50) {
							mirrored = true;
						} else {
							mirrored = false;
						}
					}
					return;
				}
				setAction(4);
			}
			break;

		case 3:
			nextFrame();
			if (frame == frameCount() - 1) {
				visible = false;
			}
			break;

		// Waits 20 ticks before patrolling again.
		case 4:
			aiTimer++;
			if (aiTimer >= 20) {
				aiTimer = 0;

				setAction(0);
			}

			nextFrame();
			break;

		}

	}

	/**
	 * Works like updatePatrol, without the type 50 facing swap. It adds a one-time action 6 on
	 * first approach and counterattacks after every hit rather than every third.
	 */
	public final void updateApproach() {
		if (!visible) {

			return;
		}

		switch (action) {
		case 0: {
			if (GameCanvas.revived) {

				return;
			}

			// Until that first approach, inAction is set on every tick, so attackEnemies and the
			// action 10 sweep skip this sprite.
			if (targetReached == false) {
				if ((Math.abs(GameCanvas.actors[GameCanvas.heroIndex].posX - posX) <= 30)
						&& (Math.abs(GameCanvas.actors[GameCanvas.heroIndex].posY - posY) <= 20)) {
					setAction(6);
					inAction = false;
					targetReached = true;
				} else
					inAction = true;
			}

			if (collidesPlayer(walkSpeed, 0)) {
				attackPlayer(mirrored);

				return;
			}

			if (GameCanvas.actors[GameCanvas.heroIndex].posX <= patrolMaxX) {
				if (GameCanvas.actors[GameCanvas.heroIndex].posX >= patrolMinX) {
					if (Math.abs(posY - GameCanvas.actors[GameCanvas.heroIndex].posY) < 20) {
						targetX = GameCanvas.actors[GameCanvas.heroIndex].posX;
					}
				}
			}

			if (posX <= targetX) {
				posX += walkSpeed >> 1;
				mirrored = true;
			} else {
				posX -= walkSpeed >> 1;
				mirrored = false;
			}

			if (Math.abs(posX - targetX) < walkSpeed >> 1) {
				if (targetX == patrolMaxX) {
					targetX = patrolMinX;

				} else {
					targetX = patrolMaxX;

				}

			}

			nextFrame();
		}
			break;

		case 1:

			nextFrame();

			if (Math.abs(posX - GameCanvas.actors[GameCanvas.heroIndex].posX) < 40) {
				attackPlayer(mirrored);

			}

			if (frame == frameCount() - 1) {
				setAction(4);
			}
			break;

		case 2:

			nextFrame();

			if (frame == frameCount() - 1) {
				inAction = false;
				if (health <= 0) {
					setAction(3);
					return;
				}
				setAction(1);
				if (posX < GameCanvas.actors[GameCanvas.heroIndex].posX) {
					mirrored = true;
				} else {
					mirrored = false;
				}

			}
			break;

		case 3:
			nextFrame();
			if (frame == frameCount() - 1) {
				visible = false;
			}
			break;

		case 4:
			aiTimer++;
			if (aiTimer >= 20) {
				aiTimer = 0;

				setAction(0);

			}

			nextFrame();
			break;

		case 5:
			nextFrame();
			if (frame == frameCount() - 1) {
				setAction(4);
			}
			break;

		case 6: {
			nextFrame();
			if (frame == frameCount() - 1) {
				setAction(4);
			}
		}
			break;

		}

	}

	/**
	 * Moving platform. It moves on both axes at once, 2 px per tick each, between the patrol
	 * corners. An axis swaps its target when within 2 px of it and does not move on that tick.
	 * While carryingHero is set, the heroIndex actor takes the same steps. autoMove alone stops
	 * it; visible is not checked.
	 */
	public final void updateStone() {
		if (!autoMove) {
			return;
		}

		if (Math.abs(posX - targetX) < walkSpeed >> 1) {
			if (targetX == patrolMaxX) {
				targetX = patrolMinX;

			} else {
				targetX = patrolMaxX;

			}
		}

		else if (posX <= targetX) {
			posX += walkSpeed >> 1;
			if (carryingHero) {

				GameCanvas.actors[GameCanvas.heroIndex].posX += walkSpeed >> 1;
			}
		} else {
			posX -= walkSpeed >> 1;
			if (carryingHero) {
				GameCanvas.actors[GameCanvas.heroIndex].posX -= walkSpeed >> 1;
			}
		}

		if (Math.abs(posY - targetY) < verticalSpeed >> 1) {
			if (targetY == patrolMaxY) {
				targetY = patrolMinY;
			} else {
				targetY = patrolMaxY;
			}
		}

		else if (posY <= targetY) {
			posY += verticalSpeed >> 1;

			if (carryingHero) {

				GameCanvas.actors[GameCanvas.heroIndex].posY += verticalSpeed >> 1;
			}
		} else {
			posY -= verticalSpeed >> 1;
			if (carryingHero) {
				GameCanvas.actors[GameCanvas.heroIndex].posY -= verticalSpeed >> 1;
			}
		}

	}

	/**
	 * Clears the flag on every non-null actor, not only on platforms.
	 */
	private static void clearCarryFlags() {
		for (int index = 0; index < GameCanvas.actors.length; index++) {
			if (GameCanvas.actors[index] != null) {
				GameCanvas.actors[index].carryingHero = false;
			}
		}
	}

	/**
	 * Scans type 110 actors for one under this sprite's foot, shifted by the offsets. On a hit it
	 * sets posY to tileHeight - 5 above the platform's posY (100 with tileHeight 16 gives 89),
	 * marks that platform carrying and returns true. Each platform missed on the way clears all
	 * carry flags.
	 */
	private boolean landOnPlatform(int offsetX, int offsetY) {
		for (int index = 0; index < GameCanvas.actors.length; index++) {
			if (GameCanvas.actors[index] != null) {
				if (GameCanvas.actors[index].type == 110) {
					if (overlapsSpriteBelow(GameCanvas.actors[index], offsetX, offsetY)) {
						posY = GameCanvas.actors[index].posY - GameCanvas.tileHeight + 5;

						GameCanvas.actors[index].carryingHero = true;
						landed = true;
						GameCanvas.revived = false;
						return true;
					} else {
						clearCarryFlags();
					}
				}
			}
		}
		return false;
	}

	/**
	 * The first target is the max corner, so movement starts toward patrolMaxX and patrolMaxY.
	 */
	public final void setPatrolBounds(int minX, int minY, int maxX, int maxY) {
		targetX = maxX;
		targetY = maxY;

		patrolMinX = minX;
		patrolMinY = minY;

		patrolMaxX = maxX;
		patrolMaxY = maxY;
	}

	/**
	 * Lands only if the heroIndex actor is not inAction. It then sets that actor's mirrored to
	 * facingRight, takes damage less defenseBoost (damage 15 with boost 10 takes 5), sets hurt
	 * action 7 at frame 0 and drops pending keys. Types 50 to 100 enter action 1. Because canAct
	 * is static, handleInput stays blocked until update ends the hurt.
	 */
	private boolean attackPlayer(boolean facingRight) {
		if (!GameCanvas.actors[GameCanvas.heroIndex].inAction) {
			GameCanvas.actors[GameCanvas.heroIndex].mirrored = facingRight;

			GameCanvas.actors[GameCanvas.heroIndex].health -= (damage - defenseBoost);
			GameCanvas.actors[GameCanvas.heroIndex].inAction = true;
			GameCanvas.actors[GameCanvas.heroIndex].frame = 0;
			GameCanvas.actors[GameCanvas.heroIndex].action = 7;

			switch (type) {
			case 50:
			case 60:
			case 70:
			case 80:
			case 90:
			case 100:
				action = 1;
				break;
			}

			frame = 0;
			canAct = false;
			GameCanvas.keyPrevBits = 0;
			return true;
		}
		return false;
	}

	/**
	 * Uses the wide box and is false whenever scrollEnabled is off.
	 */
	private final boolean collidesPlayer(int offsetX, int offsetY) {
		if (GameCanvas.scrollEnabled) {
			return overlapsSpriteWide(GameCanvas.actors[GameCanvas.heroIndex], offsetX, offsetY);
		}
		return false;

	}

	/**
	 * Hits every other visible actor of type 2, 5 or 50 to 100 whose wide box overlaps this
	 * sprite's box, shifted by the offsets. Actors already inAction or at 0 health are skipped.
	 * Each hit marks the target inAction, restarts its hit action and takes baseDamage plus
	 * attackBoost; a punch with the boost does 19.
	 */
	private boolean attackEnemies(int offsetX, int offsetY, int baseDamage) {
		if (GameCanvas.actors != null) {
			for (int i = 0; i < GameCanvas.actors.length; i++) {
				if (GameCanvas.actors[i] != null && !equals(GameCanvas.actors[i])) {
					switch (GameCanvas.actors[i].type) {


					case 2:
						if (overlapsSpriteWide(GameCanvas.actors[i], offsetX, offsetY)) {
							if (!GameCanvas.actors[i].inAction) {
								if (GameCanvas.actors[i].health > 0) {
									GameCanvas.actors[i].inAction = true;
									GameCanvas.actors[i].frame = 0;
									GameCanvas.actors[i].action = 3;
									GameCanvas.actors[i].health -= (baseDamage + attackBoost);
								}
							}
						}
						break;


					case 5:
						if (overlapsSpriteWide(GameCanvas.actors[i], offsetX, offsetY)) {
							if (!GameCanvas.actors[i].inAction) {
								if (GameCanvas.actors[i].health > 0) {
									GameCanvas.actors[i].inAction = true;
									GameCanvas.actors[i].frame = 0;
									GameCanvas.actors[i].action = 4;
									GameCanvas.actors[i].health -= (baseDamage + attackBoost);
								}
							}
						}
						break;

					case 50:
					case 60:
					case 70:
					case 80:
					case 90:
					case 100:
						if (overlapsSpriteWide(GameCanvas.actors[i], offsetX, offsetY)) {
							if (!GameCanvas.actors[i].inAction) {
								if (GameCanvas.actors[i].health > 0) {
									GameCanvas.actors[i].inAction = true;
									GameCanvas.actors[i].frame = 0;
									GameCanvas.actors[i].action = 2;
									GameCanvas.actors[i].health -= (baseDamage + attackBoost);
								}
							}
						}
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The other box spans from half its height above its posY down to posY. This box runs from
	 * half its height above posY + offsetY down to posY, so offsetY moves only the top edge.
	 */
	private final boolean overlapsSpriteWide(EnemySprite other, int offsetX, int offsetY) {
		if (visible) {
			if (other.visible) {
				int otherLeft = other.posX - (other.width >> 1);
				int otherTop = other.posY - (other.height >> 1);
				int otherRight = otherLeft + other.width;
				int otherBottom = otherTop + (other.height >> 1);

				int thisLeft = posX + offsetX - (width >> 1);
				int thisTop = posY + offsetY - (height >> 1);
				int thisRight = thisLeft + width;
				int thisBottom = posY;

				// When this sprite is type 2, the other box is widened to twice its width.
				if (type == 2) {
					// Example: another sprite of width 20 at x 100 normally spans 90 to 110, and
					// here spans 80 to 120.
					otherLeft = other.posX - other.width;
					otherRight = other.posX + other.width;
				}

				if ((thisLeft < otherRight) && (thisTop < otherBottom) && (thisRight > otherLeft)
						&& (thisBottom > otherTop)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The platform box covers its full height above its posY. This box is inset 4 px on each side,
	 * so the boxes must overlap by more than 4 px horizontally. offsetY moves only the top edge.
	 */
	private boolean overlapsSpriteBelow(EnemySprite other, int offsetX, int offsetY) {
		if (visible) {
			if (other.visible) {
				int otherLeft = other.posX - (other.width >> 1);
				int otherTop = other.posY - other.height;
				int otherRight = other.posX + (other.width >> 1);
				int otherBottom = other.posY;

				int thisLeft = posX + offsetX - (width >> 1) + 4;
				int thisTop = posY + offsetY - (height >> 1);
				int thisRight = posX + offsetX + (width >> 1) - 4;
				int thisBottom = posY;

				if ((thisLeft < otherRight) && (thisTop < otherBottom) && (thisRight > otherLeft)
						&& (thisBottom > otherTop)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Always false, so hitsTerrain alone limits running.
	 */
	private static boolean isStuck() {
		return false;
	}

	/**
	 * Takes GameCanvas.dropItem when this sprite's box, moved by the offsets, overlaps it. The
	 * item's action selects the same four rewards as updatePickup. The item is then hidden and the
	 * reference cleared, so it cannot be taken twice.
	 */
	private void collectItem(int offsetX, int offsetY) {
		if (GameCanvas.dropItem != null) {
			if (overlapsSpriteWide(GameCanvas.dropItem, offsetX, offsetY)) {
				GameCanvas.hintVisible = true;
				switch (GameCanvas.dropItem.action) {
				case 0:
					if (energy + 20 > maxEnergy) {
						energy = maxEnergy;
					} else {
						energy += 20;
					}
					GameCanvas.hintType = 1;
					break;

				case 1:
					if (health + 50 > maxHealth) {
						health = maxHealth;
					} else {
						health += 50;
					}

					GameCanvas.hintType = 2;
					break;

				case 2:
					attackBoostActive = true;
					GameCanvas.hintType = 3;
					break;

				case 3:
					defenseBoostActive = true;
					GameCanvas.hintType = 4;
					break;

				}
				GameCanvas.dropItem.visible = false;
				GameCanvas.dropItem = null;
			}
		}
	}

	/**
	 * The probe is a 4 px wide column (posX+offsetX-2 to +2) from 30 px above the foot down to the
	 * foot. Any nonzero sectionLayer cell at its four corners counts as solid. On levels 3 to 5 the
	 * probe sits 5 px lower, matching the +5 landing snap in update.
	 */
	private boolean hitsTerrain(int offsetX, int offsetY) {
		int leftX = posX + offsetX - 2;

		int rightX = leftX + 4;

		int topY;
		int bottomY;
		if (GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 5) {
			topY = posY + offsetY - 30 + 5;
			bottomY = posY + offsetY + 5;

		} else {
			topY = posY + offsetY - 30;
			bottomY = posY + offsetY;
		}

		// Rows and columns are clamped to the map, so an off-map probe reads the edge cells. For
		// example, topY -20 gives row -1, which is read as row 0.
		int topRow = topY / GameCanvas.tileHeight;
		if (topRow > GameCanvas.mapRows - 1) {
			topRow = GameCanvas.mapRows - 1;
		}
		if (topRow < 0) {
			topRow = 0;
		}
		int bottomRow = bottomY / GameCanvas.tileHeight;
		if (bottomRow > GameCanvas.mapRows) {
			bottomRow = GameCanvas.mapRows;
		}
		if (bottomRow < 0) {
			bottomRow = 0;
		}
		int leftCol = leftX / GameCanvas.tileWidth;
		if (leftCol > GameCanvas.mapCols - 1) {
			leftCol = GameCanvas.mapCols - 1;
		}
		if (leftCol < 0) {
			leftCol = 0;
		}

		int rightCol = rightX / GameCanvas.tileWidth;
		if (rightCol > GameCanvas.mapCols - 1) {
			rightCol = GameCanvas.mapCols - 1;
		}
		if (rightX < 0) {
			rightCol = 0;
		}

		// bottomRow is clamped to mapRows rather than mapRows-1, and this decrement brings it back
		// to 0..mapRows-1. With tileHeight 16, bottomY 48 gives row 3, which is tested as row 2.
		if (bottomRow >= 1) {
			bottomRow--;
		}

		// Only the four corner cells are read; cells between the corners are not tested.
		if (GameCanvas.sectionLayer[topRow][leftCol] == 0 && GameCanvas.sectionLayer[topRow][rightCol] == 0
				&& GameCanvas.sectionLayer[bottomRow][leftCol] == 0 && GameCanvas.sectionLayer[bottomRow][rightCol] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Same hit as attackPlayer, but it leaves this sprite's action and canAct alone and never
	 * turns a dying actor (action 8) back into a hurt one.
	 */
	private boolean grabPlayer(boolean facingRight) {
		if (!GameCanvas.actors[GameCanvas.heroIndex].inAction) {
			GameCanvas.actors[GameCanvas.heroIndex].mirrored = facingRight;

			GameCanvas.actors[GameCanvas.heroIndex].health -= (damage - defenseBoost);
			GameCanvas.actors[GameCanvas.heroIndex].inAction = true;
			GameCanvas.actors[GameCanvas.heroIndex].frame = 0;

			if (GameCanvas.actors[GameCanvas.heroIndex].action != 8) {
				GameCanvas.actors[GameCanvas.heroIndex].action = 7;
			}

			GameCanvas.keyPrevBits = 0;
			return true;
		}
		return false;
	}

}
