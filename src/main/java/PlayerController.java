/*
 * Moves the player over the game's grid of byte tile codes and applies the effect of whatever tile
 * the player walks into. move checks the bounds and the target tile. Floor codes 6 and 8, or any
 * code below 9 in debug mode, go to stepTo, and move also slides the game's mapX/mapY view offset
 * near the view's edges. Every other code goes to applyTile. The player's own cell always holds
 * 101 + 3 * facing, so the sprite code also records the direction. placeAt sets canAct, and
 * stairs, the +10 stat tiles and monster encounters clear it, which makes move ignore input until
 * it is set again.
 */
import java.util.Random;

import javax.microedition.media.Player;

class PlayerController
{
	/**
	 * The direction values also pick the sprite code: DOWN gives 101, UP 104, LEFT 107 and RIGHT
	 * 110.
	 */
	public final static int DOWN = 0;
	public final static int UP = 1;
	public final static int LEFT = 2;
	public final static int RIGHT = 3;
	MagicTowerGame game;
	int cellWidth, cellHeight, facing, spare, nextTile;
	Point position;
	/**
	 * Seeded from the clock and used only for the random attack and defense gem bonuses.
	 */
	Random rng = new Random(System.currentTimeMillis());
	public int level, attack, defense, health, gold, experience, redKeys, yellowKeys, blueKeys;
	public boolean canAct;
	/**
	 * Holds the last stat increment so that it can be shown in the pickup message.
	 */
	int bonus;

	public PlayerController(int x, int y, int w, int h, MagicTowerGame g)
	{
		level = 1;
		attack = 20;
		defense = 10;
		health = 1000;
		gold = 20;
		experience = 0;
		redKeys = 0;
		yellowKeys =0;
		blueKeys = 0;
		// game must be assigned before placeAt, because placeAt writes game.mapX, game.mapY and
		// game.currentMap.
		game = g;
		cellWidth = w;
		cellHeight = h;
		placeAt(x, y);
	}
	void placeAt(int x, int y)
	{
		// The view offset comes from coarse bands. For x, 8 and up gives 3, 3 to 7 gives 2, and
		// below 3 gives 0. For y, 8 and up gives 4, 4 to 7 gives 2, and below 4 gives 0. For
		// example, (5, 9) gives mapX 2 and mapY 4.
		if(x > 7)
		{
			game.mapX = 3;
		}
		else if(x > 2)
		{
			game.mapX = 2;
		}
		else
		{
			game.mapX = 0;
		}
		if(y > 7)
		{
			game.mapY = 4;
		}
		else if(y > 3)
		{
			game.mapY = 2;
		}
		else
		{
			game.mapY = 0;
		}
		canAct = true;
		position = new Point(x, y);
		facing = UP;
		// The previous cell is not cleared here; only the new cell gets the UP sprite.
		game.currentMap[position.x][position.y] = 104;//101 + 3 * facing 
	}
	void move(int direction)
	{
		if(canAct)
		{
			switch(direction)
			{
				case DOWN:
					if(position.y < game.currentMap.length - 1)
					{
						facing = DOWN;
						nextTile = game.currentMap[position.x][position.y + 1];
						// A blocked tile does not move the player, but facing has already changed
						// and applyTile handles the contact.
						if(nextTile == 8 || nextTile == 6||(game.debugMode && nextTile < 9))
						{
							// The view scrolls down one row once the player is five rows below its
							// top, unless the step lands on the last row. For example, with mapY 0
							// and y 5, mapY becomes 1 and the player moves to row 6.
							if(position.y - game.mapY == 5)
							{
								if(position.y < game.currentMap.length - 2)
								{
									game.mapY++;
								}
							}
							stepTo(position.x, position.y + 1);
						}
						else
						{
							applyTile(position.x, position.y + 1, nextTile);
						}
					}
					break;
				case UP:
					if(position.y > 0)
					{
						facing = UP;
						nextTile = game.currentMap[position.x][position.y - 1];
						if(nextTile == 8 || nextTile == 6||(game.debugMode && nextTile < 9))
						{
							// This mirrors the DOWN case: the view scrolls up when the player is
							// one row below its top edge and y is above 1.
							if(position.y - game.mapY == 1)
							{
								if(position.y > 1)
								{
									game.mapY--;
								}
							}
							stepTo(position.x, position.y - 1);
						}
						else
						{
							applyTile(position.x, position.y - 1, nextTile);
						}
					}
					break;
				case LEFT:
					if(position.x > 0)
					{
						facing = LEFT;
						nextTile = game.currentMap[position.x - 1][position.y];
						if(nextTile == 8 || nextTile == 6||(game.debugMode && nextTile < 9))
						{
							if(position.x - game.mapX == 1)
							{
								if(position.x > 1)
								{
									game.mapX--;
								}
							}
							stepTo(position.x - 1, position.y);
						}
						else
						{
							applyTile(position.x - 1, position.y, nextTile);
						}
					}
					break;
				case RIGHT:
					if(position.x < game.currentMap[0].length - 1)
					{
						facing = RIGHT;
						nextTile = game.currentMap[position.x + 1][position.y];
						if(nextTile == 8 || nextTile == 6||(game.debugMode && nextTile < 9))
						{
							// Horizontal scrolling uses columns 1 and 6 of the view as its
							// triggers, the same way rows 1 and 5 work vertically.
							if(position.x - game.mapX == 6)
							{
								if(position.x < game.currentMap[0].length - 2)
								{
									game.mapX++;
								}
							}
							stepTo(position.x + 1, position.y);
						}
						else
						{
							applyTile(position.x + 1, position.y, nextTile);
						}
					}
					break;
				default: break;
			}
		}
	}

	/**
	 * Must run before position is updated, because the old cell is refilled with floor tile 6 on
	 * stage 0 and tile 8 elsewhere. The sound restarts only when getState() reports
	 * PREFETCHED.
	 */
	void stepTo(int x, int y)
	{
		if(game.soundPlayer.getState() == Player.PREFETCHED){
			game.soundPlayer.play(5, 20, true);
		}

		if(game.stageIndex == 0)
		{
			game.currentMap[position.x][position.y] = 6;
		}
		else
		{
			game.currentMap[position.x][position.y] = 8;
		}
		game.currentMap[x][y] = (byte)(101 + 3 * facing);
		position.x = x;
		position.y = y;
	}
	void applyTile(int x, int y, int tile)
	{
		System.out.println(tile);
		// Redraws the player's cell because facing may have changed even though the player does
		// not move.
		game.currentMap[position.x][position.y] = (byte)(101 + 3 * facing);
		// Codes below 30 are items, stairs, doors and characters. Codes 30 to 99 start a fight.
		// Codes of 100 and above do nothing.
		if(tile < 30)
		{
			// Pickup tiles 9 to 16 become floor 8 before their effect is applied, so each one can
			// be collected once.
			if(tile > 8 && tile < 17)
			{
				game.currentMap[x][y] = 8;
			}
			switch(tile)
			{
				case 9: //Red Key
					redKeys++;
					game.showMessage("獲得1把紅鑰匙");
					break;
				case 10: //Yellow Key
					yellowKeys++;
					game.showMessage("獲得1把黃鑰匙");
					break;
				case 11: //Blue Key
					blueKeys++;
					game.showMessage("獲得1把藍鑰匙");
					break;
 				case 12: //G1
 					// nextInt() % 4 lies between -3 and 3, so after abs and +2 the bonus is 2 to
 					// 5.
 					bonus = Math.abs(rng.nextInt() % 4) + 2;
 					attack += bonus;
 					game.showMessage("攻擊力提升" + bonus);
					break;
 				case 13: //G2
 					bonus = Math.abs(rng.nextInt() % 4) + 2;
 					defense += bonus;
 					game.showMessage("防禦力提升" + bonus);
 					break;
 				case 14: //bag
 					// The experience gain grows with level: level 1 gives (90 + 10) / 2 = 50.
 					bonus = (90 + 10 * level) / 2;
 					experience += bonus;
 					game.showMessage("經驗值提升" + bonus);
 					break;
 				case 15: //C1
					health+= 200;
 					game.showMessage("生命值增加" + 200);
 					break;
 				case 16: //C2
 					health+= 400;
 					game.showMessage("生命值增加" + 400);
 					break;
				case 17: //Up stairs
					// Climbing is refused on the top stage of TileMap.tiles. Before upFloor
					// switches stages, some stages edit the current map or set keyFound, depending
					// on status flags or the stair's position.
					if(game.stageIndex < TileMap.tiles.length - 1)
					{
						canAct = false;
						if(game.stageIndex == 4)
						{
							if(game.statusFlags[26])
								game.currentMap[7][0] = 8;
						}
						else if(game.stageIndex == 5)
						{
							if(x == 0 && y == 0)
								game.keyFound = 1;
						}
						else if(game.stageIndex == 8)
						{
							if(game.statusFlags[27])
								game.currentMap[3][3] = 8;
						}
						else if(game.stageIndex == 11)
						{
							if(x == 6 && y == 4)
								game.keyFound = 1;
						}
						game.upFloor();
					}
					break;
				case 18: //Down stairs
					// The down stairs follow the same pattern as the up stairs, with stage 0 as
					// the lower limit and stages 6 and 12 in place of 5 and 11.
					if(game.stageIndex > 0)
					{
						canAct = false;
						if(game.stageIndex == 4)
						{
							if(game.statusFlags[26])
								game.currentMap[7][0] = 8;
						}
						else if(game.stageIndex == 6)
						{
							if(x == 0 && y == 0)
								game.keyFound = 1;
						}
						else if(game.stageIndex == 8)
						{
							if(game.statusFlags[27])
								game.currentMap[3][3] = 8;
						}
						else if(game.stageIndex == 12)
						{
							if(x == 6 && y == 4)
								game.keyFound = 1;
						}
						game.downFloor();
					}
					break;
				case 19: //Red door
					// Without a key of the matching colour, nothing happens and the door tile
					// stays in place.
					if(redKeys > 0)
					{
						redKeys--;
						game.currentMap[x][y] = 8;
					}
					break;
				case 20: //Yellow door
					if(yellowKeys > 0)
					{
						yellowKeys--;
						game.currentMap[x][y] = 8;
						if(game.stageIndex == 3 && x == 4 && y == 7)
						{
							game.showDialogAt("感謝神的保佑，在我面臨危急時對我伸出援手，拯救我讓我免於災厄，感謝您。", 6, 8);
						}
					}
					break;
				case 21: //Blue door
					if(blueKeys > 0)
					{
						blueKeys--;
						game.currentMap[x][y] = 8;
						if(game.stageIndex == 4)
						{
							game.showDialogAt("加油！！！這怪物很強的，要小心應戰～", 5, 3);
						}
					}
					break;
				case 22: //Guide/shop
					// Characters speak a first-visit line the first time and set a status flag,
					// then repeat a second line and set another flag on later visits. Each dialog
					// is placed at the character's cell.
					if(game.stageIndex == 3)
					{
						if(!game.statusFlags[8])
						{
							game.statusFlags[8] = true;
							game.showDialogAt("呼～還好有你及時出現，不然我可就傷腦筋了。對了！還有一個神父被關在裡面，你趕快去救他吧。他好像被關很久了～", x, y);
						}
						else
						{
							game.statusFlags[9] = true;
							game.showDialogAt("您好！旅行還順利嗎？希望我的商品可以為你帶來幫助", x, y);
						}
					}
					else
					{
						if(!game.statusFlags[19])
						{
							game.statusFlags[19] = true;
							game.showDialogAt("嗨～我也上來囉，理奈旅行商店在此為你開幕囉，有什麼需要儘管說不要客氣唷～", x, y);
						}
						else
						{
							game.statusFlags[20] = true;
							game.showDialogAt("您好！旅行還順利嗎？希望我的商品可以為你帶來幫助", x, y);
						}
					}
					break;
				case 23: //Chamrock
					if(game.stageIndex == 3)
					{
						// The longer exchange needs both flags 12 and 25; otherwise only the
						// warning line is shown.
						if(game.statusFlags[12] && game.statusFlags[25])
						{
							if(!game.statusFlags[11])
							{
								game.statusFlags[11] = true;
								game.showDialogAt("你在尋找公主嗎？我被關進去前還有看到，好像在樓上的樣子。不過上面有很多的怪物，上去時要小心謹慎～", x, y);
							}
							else
							{
								game.statusFlags[13] = true;
								game.showDialogAt("相信神必定會給你協助，向神禱告吧～", x, y);
							}
						}
						else
							game.showDialogAt("小心旁邊的怪物．．．", x, y);
					}
					else
					{
						if(!game.statusFlags[21])
						{
							game.statusFlags[21] = true;
							game.showDialogAt("我聽從神的旨意上來，雖然我無法參與戰鬥可是我相信神一定有用意。", x, y);
						}
						else
						{
							game.statusFlags[22] = true;
							game.showDialogAt("相信神必定會給你協助，向神禱告吧～", x, y);
						}
					}
					break;
				case 24: //Priest/fly
					if(game.stageIndex == 0)
					{
						if(game.statusFlags[4])
						{
							game.showDialogAt("感謝你救了我，為了要答謝你，我願意將我的寶物與你分享！！並引領你進去魔塔拯救公主～", x, y);
						}
						else
							game.showDialogAt("那邊的劍士不要在那邊發呆阿，快來幫助我呀～", x, y);
					}
					else
					{
						game.statusFlags[6] = true;
						game.showDialogAt("旅行遇到阻礙了嗎？有什麼地方是我可以幫的上忙的，我會盡全力協助你的！", x, y);
					}
					break;
				case 25: //warrior
					if(!game.statusFlags[15])
					{
						game.statusFlags[15] = true;
						game.showDialogAt("這位英雄感謝你救了我，我無以回報只能．．．", x, y);
					}
					else
					{
						game.statusFlags[16] = true;
						game.showDialogAt("我還有兩個姐姐在樓上，他們也要麻煩你了～", x, y);
					}
					break;
				case 26: //Princess
					game.statusFlags[23] = true;
					game.showDialogAt("感謝你打倒了魔王並且拯救了我的２個妹妹，為了答謝你．．．", x, y);
					break;
				case 27: //Warrior girls
					if(!game.statusFlags[17])
					{
						game.statusFlags[17] = true;
						game.showDialogAt("感謝你救了我妹妹，英雄．．．你受傷了，讓我用我的心來治癒你吧！", x, y);
					}
					else
					{
						game.statusFlags[18] = true;
						game.showDialogAt("上面的怪物越來越可怕了，但是我姐姐還在上面，拜託你趕快去救他好嗎？", x, y);
					}
					break;
				// Unlike the gems, these tiles block input after they are taken and add a fixed
				// +10.
				case 28: //+10 Attack
					attack += 10;
					game.currentMap[x][y] = 8;
					canAct = false;
					game.showMessage("攻擊力提升" + "10");
					break;
				case 29: //+10 Defense
					defense += 10;
					game.currentMap[x][y] = 8;
					canAct = false;
					game.showMessage("防禦力提升" + "10");
					break;
				default: break;
			}
		}
		else if(tile < 100)
		{
			System.out.println("fight");
			// Input stays blocked while setMonster takes over, and it receives the monster code
			// and its cell.
			canAct = false;
			game.setMonster(tile, x, y, true);
		}
	}
}
