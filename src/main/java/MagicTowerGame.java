/*
 * Runs a floor-by-floor tower RPG on a MIDP canvas, with the single byte gameState deciding which
 * branch render() draws, which branch onLoaded() runs and which keys act. Each state change is
 * followed by startThread(). The floor being played lives in the 11x11 currentMap, copied from
 * TileMap.tiles on entry and written back on leaving. An 8x8 tileCache lets render repaint only
 * changed cells, so clearTileCache forces a full repaint after an overlay closes. Key presses walk
 * the hero or drive three small buy/level menus, and battles trade one blow every other frame
 * inside render. Progress is kept as scalars in PrefStore plus one RecordStore record holding all
 * 13 floors, and after the ending the final stats, a name and a phone number are POSTed over HTTP.
 */
import app.core.AbstractPlayer;
import app.core.MessageForm;
import app.core.PrefStore;
import app.core.Util;
import app.game.GameScreen;
import app.game.MidiPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class MagicTowerGame extends GameScreen{
	private static final int MAX_BYTE = 127;
	private static final int BYTE_LIMIT = 128;

	// ================= 圖塊 =================
	public static final int TILE_SIZE = 16;
	
	/**
	 * Despite the field name this is the medium system font; render sets it on every call, and all
	 * text centring below measures with it through g.getFont().
	 */
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	/**
	 * Loaded in order into soundData and handed to MidiPlayer; play is called below with indices 0
	 * to 4, 6 and 7, all inside this array's eight entries.
	 */
	private String[] soundPaths = { "/snd/6-1.mid", "/snd/6-2.mid", "/snd/6-3.mid", "/snd/6-4.mid", "/snd/6-5.mid", "/snd/6-6.mid",
			"/snd/6-7.mid", "/snd/6-8.mid" };
	
	
	
	/**
	 * Screen-layout pixel constants; for example STATUS_BAR_Y 116 puts the stat digits 4 pixels
	 * below the frame image that render draws at y 112.
	 */
	private static final int ROW_OFFSET_A = 77, BAR_OFFSET = 14, MENU_OPTION_COUNT = 3, BOTTOM_PAD = 22,
			STAT_ROW_HEIGHT = 26, FRAME_OFFSET_Y = 43,
			KEY_ROW_OFFSET = 13, ICON_HALF_SIZE = 20, DIALOG_TOP = 40, STATUS_BAR_Y = 116, ANCHOR_TOP_LEFT = 4,
			STATUS_ICON_X = 19, STAT_COL_2_X = 60, STAT_COL_3_X = 94, MENU_ICON_X = 35, MENU_TEXT_X = 50,
			MONSTER_SPRITE_X = 33, MONSTER_SPRITE_Y = 38, PLAYER_SPRITE_X = 74, PLAYER_SPRITE_Y = 74, TEXT_MARGIN = 10, SCROLL_STEP = 10,
			SLOT_HEIGHT = 20, ROW_LINE_HEIGHT = 12, STAT_LABEL_Y = 62, MENU_BOX_Y = 50, FRAME_DELAY = 7,
			DIALOG_MARGIN = 10, HUD_BOTTOM_Y = 110;
	
	/**
	 * Menu entries are matched by string equality in onItemSelected, so two labels sharing the
	 * same text would both route to the first matching branch.
	 */
	private static final String NEW_GAME_LABEL_TEXT = "新遊戲", SAVE_PROGRESS_TEXT = "儲存進度", LOAD_PROGRESS_TEXT = "載入進度",
			REWARD_PICS_TEXT = "欣賞圖片", EXIT_TEXT = "退出", OK_TEXT = "確定", SEND_TEXT = "傳送", CONTINUE_TEXT = "繼續遊戲",
			SOUND_PREFIX_TEXT = "音效:", HELP_TEXT = "說明", ABOUT_TEXT = "關於", ON_TEXT = "開", OFF_TEXT = "關",
			ORDINAL_PREFIX_TEXT = "第", NAME_PREFIX_TEXT = "名:", SCORE_LINE_TEXT = "分\n", GOT_PREFIX_TEXT = "您得",
			LEVEL_PREFIX_TEXT = "關卡: ", TARGET_PREFIX_TEXT = "目標: ", SLASH_SEPARATOR_TEXT = " / ", TOP_TEXT = "top",
			INTRO_TEXT = "遊戲簡介：\n"
					+ "美麗的公主被邪惡的魔王監禁在神秘的魔塔中。你要操控勇者打敗塔中的怪物，只要玩家救出公主之後，將會獲得公主熱情獻身...便可以進入公主最溼熱的神秘花園...公主最私密的花園等你來嚐鮮喔！\n\n"
					+ "操作方式：\n" + "方向鍵或數字鍵２、４、６、８為移動人物，戰鬥中要逃離是按數字鍵０。遊戲中確定是按數字鍵５，按＊鍵為呼叫主角能力選單，按＃鍵為觀看怪物能力選單，同按鍵再按一次返回遊戲。\n\n"
					+ "同伴介紹：\n" + "<妖精～希爾夫>\n" + "當玩家在旅行中遇到困難就可以去找他，他會將撿來的收集品以低廉的價格賣給玩家。\n"
					+ "<商人～理奈>\n" + "販售各式各樣物品的旅行商人。\n" + "<神父～亞隆>\n" + "他會透過向神的祈禱來提升勇者等級。\n\n"
					+ "道具介紹：\n" + "<黃鑰匙>\n" + "開啟黃色門專用的物品\n" + "<藍鑰匙>\n" + "開啟藍色門專用的物品\n" + "<紅鑰匙>\n"
					+ "開啟紅色門專用的物品\n" + "<紅鑽石>\n" + "隨機增加不定的攻擊力\n" + "<綠鑽石>\n" + "隨機增加不定的防禦力\n" + "<白鑽石>\n"
					+ "增加玩家的經驗值\n" + "<紅藥水>\n" + "回復200點的生命值\n" + "<藍藥水>\n" + "回復400點的生命值\n",
			CREDIT_TEXT = "本服務由Acme最佳手機娛樂提供\n" + "www.acme-mobile.example";

	/**
	 * HP_200_MSG, HP_400_MSG, ATTACK_UP_MSG and DEFENSE_UP_MSG are also the shop messages in
	 * keyPressed, where the random bonus is appended to the attack and defense ones.
	 */
	public static final String GOT_RED_KEY_MSG = "獲得1把紅鑰匙";
	public static final String GOT_YELLOW_KEY_MSG = "獲得1把黃鑰匙";
	public static final String GOT_BLUE_KEY_MSG = "獲得1把藍鑰匙";
	public static final String ATTACK_UP_MSG = "攻擊力提升";
	public static final String DEFENSE_UP_MSG = "防禦力提升";
	public static final String EXP_UP_MSG = "經驗值提升";
	public static final String HP_200_MSG = "生命值增加200";
	public static final String HP_400_MSG = "生命值增加400";
	public static final String RESCUE_THANKS_MSG = "感謝神的保佑，在我面臨危急時對我伸出援手，拯救我讓我免於災厄，感謝您。";
	public static final String CHEER_MSG = "加油！！！這怪物很強的，要小心應戰～";
	public static final String RESCUE_RELIEF_MSG = "呼～還好有你及時出現，不然我可就傷腦筋了。對了！還有一個神父被關在裡面，你趕快去救他吧。他好像被關很久了～";
	public static final String MERCHANT_GREET_MSG = "您好！旅行還順利嗎？希望我的商品可以為你帶來幫助";
	public static final String MERCHANT_REPLY_MSG = "嗨～我也上來囉，理奈旅行商店在此為你開幕囉，有什麼需要儘管說不要客氣唷～";
	public static final String MONSTER_WARN_MSG = "小心旁邊的怪物．．．";
	public static final String PRINCESS_HINT_MSG = "你在尋找公主嗎？我被關進去前還有看到，好像在樓上的樣子。不過上面有很多的怪物，上去時要小心謹慎～";
	public static final String PRAY_MSG = "相信神必定會給你協助，向神禱告吧～";
	public static final String GOD_HINT_MSG = "我聽從神的旨意上來，雖然我無法參與戰鬥可是我相信神一定有用意。";
	public static final String PRINCE_THANKS_MSG = "感謝你救了我，為了要答謝你，我願意將我的寶物與你分享！！並引領你進去魔塔拯救公主～";
	public static final String SWORDSMAN_CALL_MSG = "那邊的劍士不要在那邊發呆阿，快來幫助我呀～";
	public static final String TRAVEL_OFFER_MSG = "旅行遇到阻礙了嗎？有什麼地方是我可以幫的上忙的，我會盡全力協助你的！";
	public static final String HERO_THANKS_MSG = "這位英雄感謝你救了我，我無以回報只能．．．";
	public static final String SISTERS_MSG = "我還有兩個姐姐在樓上，他們也要麻煩你了～";
	public static final String SISTER_RESCUE_MSG = "感謝你打倒了魔王並且拯救了我的２個妹妹，為了答謝你．．．";
	public static final String GIRL_THANKS_MSG = "感謝你救了我妹妹，英雄．．．你受傷了，讓我用我的心來治癒你吧！";
	public static final String GIRL_WARNING_MSG = "上面的怪物越來越可怕了，但是我姐姐還在上面，拜託你趕快去救他好嗎？";
	/**
	 * Shop item texts carry prices that must agree with the gold checks in keyPressed: 20 for the
	 * yellow key, 50 for blue, 100 for red and the white gem, 20 and 40 for the potions, 50 for
	 * each gem.
	 */
	public static final String GAME_OVER_TEXT = "遊戲結束...", TOWER_FLOOR_PREFIX = "魔塔第", FLOOR_SUFFIX = "層",
			YELLOW_KEY_ITEM_TEXT = "黃鑰匙20z", BLUE_KEY_ITEM_TEXT = "藍鑰匙50z", RED_KEY_ITEM_TEXT = "紅鑰匙100z",
			WHITE_GEM_ITEM_TEXT = "白鑽石100z", LEAVE_TEXT = "離開", RED_POTION_ITEM_TEXT = "紅藥水20z",
			BLUE_POTION_ITEM_TEXT = "藍藥水40z", RED_GEM_ITEM_TEXT = "紅鑽石50z", GREEN_GEM_ITEM_TEXT = "綠鑽石50z",
			LEVEL_UP_ONE_TEXT = "增加１等級", LEVEL_TEXT = "等級", ATTACK_LABEL_TEXT = "攻擊力", DEFENSE_LABEL_TEXT = "防禦力",
			HP_LABEL_TEXT = "生命值", GOLD_LABEL_TEXT = "金　錢", EXP_LABEL_TEXT = "經驗值", WAIT_TEXT = "～待續～",
			BOSS_DEFEAT_TEXT = "在勇者打倒魔王後，", TOWER_COLLAPSE_TEXT = "魔塔也隨之崩毀，", ESCORT_TEXT = "勇者在護送公主們",
			RETURN_TEXT = "回城後，又踏上新", JOURNEY_END_TEXT = "的旅程了...", CREDIT_PLANNER_TEXT = "企劃 Alex",
			CREDIT_TECH_TEXT = "技術 Brian", CREDIT_ART_TEXT = "美術 志明", CREDIT_TEST_TEXT = "測試 Kim",
			UPLOADING_TEXT = "資料傳輸中...", RESCUE_NARRATION_TEXT = "救命阿．．．討厭的史萊姆，走開啦～～",
			TITLE_BANNER_TEXT = "　　魔塔　　　～序章～　";

	/**
	 * PAUSE_TEXT and RESUME_TEXT are compared with command labels in commandAction; the two
	 * UPLOAD_ strings title the name and phone text boxes.
	 */
	public static final String TOWER_INTRO_TEXT = "這座魔塔總共有１２層，公主們被囚禁在這座塔的某處，你趕快去救他們脫離魔掌，慢了就來不及了。",
			MONSTER_SWARM_TEXT = "討厭啦～這迷宮怎麼有那麼多怪物阿！！糟糕被逼到死角了，這下完蛋了～",
			NO_MONSTER_TEXT = "地圖上沒有任何怪物", PAUSE_TEXT = "暫停", RESUME_TEXT = "繼續",
			UPLOAD_NAME_TEXT = "上傳資料--姓名", UPLOAD_PHONE_TEXT = "上傳資料--電話";
	

	// ================= 按鍵常數 =================
	static final int KEY_1 = 49;
	/**
	 * Like KEY_1, each constant equals the character code of its digit ('2' is 50), which is the
	 * keyCode MIDP reports for that keypad key.
	 */
	static final int KEY_2 = 50;
	static final int KEY_3 = 51;
	static final int KEY_4 = 52;
	static final int KEY_5 = 53;
	static final int KEY_6 = 54;
	static final int KEY_7 = 55;
	static final int KEY_8 = 56;
	static final int KEY_9 = 57;
	static final int KEY_0 = 48;

	// ================= 媒體 =================
	public AbstractPlayer soundPlayer;
	private MessageForm helpForm;
	private MessageForm aboutForm;
	/**
	 * One store holds both settings (sound, win) and the save slot fields, so saving a game and
	 * toggling sound both call save on it.
	 */
	private PrefStore saveData;

	/**
	 * Shown in turn after the ending scroll; each accepts at most 10 characters, the phone box
	 * only digits, and uploadScore sends their contents.
	 */
	private TextBox nameBox;
	private TextBox phoneBox;




	// ===================== 音效 =====================
	private byte[][] soundData = new byte[soundPaths.length][];

	// ===================== 選單文字 =====================
	private String newGameLabel = NEW_GAME_LABEL_TEXT;
	/**
	 * Mutable copies of the label constants; soundLabel is rewritten whenever sound is toggled so
	 * later menu lookups keep matching the text actually shown.
	 */
	private String saveLabel = SAVE_PROGRESS_TEXT;
	private String loadLabel = LOAD_PROGRESS_TEXT;
	private String rewardLabel = REWARD_PICS_TEXT;
	private String exitLabel = EXIT_TEXT;
	private String continueLabel = CONTINUE_TEXT;
	private String soundLabel = SOUND_PREFIX_TEXT;
	private String helpLabel = HELP_TEXT;
	private String aboutLabel = ABOUT_TEXT;
	private String okLabel = OK_TEXT;
	private String sendLabel = SEND_TEXT;

	// ===================== 遊戲狀態 =====================
	public byte gameState = 0;

	/**
	 * State numbers are not in flow order: title 1, then loading 6 and prep 8, before stage start
	 * 2 and playing 3.
	 */
	public static final byte STATE_TITLE = 1; // 遊戲開始畫面

	public static final byte STATE_LOADING = 6; // 讀取遊戲資源

	public static final byte STATE_STAGE_START = 2; // 樓層初始化

	public static final byte STATE_PLAYING = 3; // 主要畫面(遊戲中)

	public static final byte STATE_STAGE_OVER = 4; // 遊戲結束畫面

	public static final byte STATE_ALL_WIN = 5; // 顯示結束畫面

	public static final byte STATE_INFO = 7; // 按*顯示主角資訊

	public static final byte STATE_STAGE_PREP = 8; // 遊戲資源讀取完畢

	public static final byte STATE_INFO_2 = 9; // 按#顯示怪物資訊

	public static final byte STATE_GIRL = 10; // 顯示圖片
	// ===================== 圖片資源 =====================
	private Image[] images = new Image[13];
	/**
	 * Filled once by buildHeroIcon after the hero sheet is loaded, then drawn on the hero stats
	 * screen.
	 */
	private Image heroIcon = Image.createImage(32, 32);

	private byte[] initialPng = ImageData.pngData[0];

	// ===================== 畫面狀態 =====================
	private boolean floorChanging = false;
	public boolean messageShowing = false;
	public boolean battleActive = false;

	private String messageText = "";
	/**
	 * The floor banner ends once this reaches 5, the death banner once it reaches 20.
	 */
	private int transitionFrame = 0;
	/**
	 * Shared counter: it times the toast, which closes after its fifth frame, and also the battle,
	 * where it paces blows and flips sprite frames.
	 */
	private int messageFrame = 0;

	/**
	 * An in-game picture closes once this passes 52 frames.
	 */
	private int pictureFrame = 0;
	/**
	 * Index of the 12-character page of dialogText on screen; every key press during play advances
	 * it.
	 */
	private int dialogScroll = 0;
	/**
	 * Grows by 2 each ending frame, moving every credit line up by 2 pixels.
	 */
	private int endScrollY = 0;

	public boolean dialogOpen = false;
	private String dialogText = "";
	private int dialogX = 0;
	private int dialogY = 0;
	/**
	 * While any of these three menus is open, up and down move menuSelection instead of the hero,
	 * and key 5 confirms an entry.
	 */
	public boolean spriteMenuOpen = false;
	public boolean salesMenuOpen = false;
	public boolean godMenuOpen = false;
	public boolean pictureOpen = false;
	private boolean endingVisible = false;

	/**
	 * 1-based cursor; render clamps it to 1..5 for the two shops and 1..2 for level-up, and any
	 * value without its own case is handled as Leave on key 5.
	 */
	private int menuSelection;
	private boolean stageFlag = false;
	/**
	 * Gallery step: 0, 1 and 2 show pictures, 3 ends the gallery.
	 */
	private int girlIndex;

	// ===================== 主角 =====================
	private PlayerController hero;
	/**
	 * Once on, key 1 raises stats, 3 and 9 change floors and 7 shows a picture.
	 */
	public boolean debugMode;

	/**
	 * Counts presses of 1; a 3 with exactly 5 counted turns on debugMode, any other 3 sets the
	 * count to 6, and only key 7 resets it to 0 for another try.
	 */
	private byte cheatStep = 0;
	public boolean heroDead;
	/**
	 * Direction of the last floor change; STAGE_START uses it to pick which neighbouring floor
	 * receives the old currentMap and where the hero enters.
	 */
	private boolean goingUp;

	// ===================== 怪物 =====================
	public int keyFound = 0;
	/**
	 * Filled by setMonster; the battle in render lowers monsterHp, and monsterX/monsterY name the
	 * cell turned into floor on victory.
	 */
	public int monsterId, monsterLevel, monsterAttack, monsterDefense, monsterGold, monsterExp, monsterHp, monsterX, monsterY;
	public String monsterName;

	// ===================== 狀態 =====================
	public boolean[] statusFlags = new boolean[30];
	/**
	 * Set by a load so the next STAGE_START neither writes currentMap back nor moves the hero,
	 * keeping the saved position; cleared again in that setup.
	 */
	private boolean stageLoaded = false;

	// ===================== 結束資料 =====================
	private int finalAttack, finalDefense, finalHp, finalGold, finalExp, finalTime;

	// ===================== 地圖狀態 =====================
	public byte[][] currentMap = new byte[11][11];
	/**
	 * Pristine copy of every floor taken right after loading; newGame copies it back into
	 * TileMap.tiles to undo all play.
	 */
	public byte[][][] initialMap;
	/**
	 * Code last drawn in each 16-pixel cell of the visible window (rows 0 to 6 are used); a cell
	 * is repainted only when currentMap differs from it.
	 */
	private byte[][] tileCache = new byte[8][8];
	private byte currentTile = 0; // 關卡圖
	/**
	 * Top-left of the 8x7 visible window in the 11x11 floor; since render reads x + mapX and y +
	 * mapY, mapX can be at most 3 and mapY at most 4.
	 */
	public byte mapX = 0, mapY = 0;// 地圖捲動座標

	// ===================== 計時器 =====================
	private Timer timer;
	private long startTime;
	private int elapsedTicks;
	private long gameStartTime = 0;
	/**
	 * Seconds of play restored from a save, added to this session's time when saving and at the
	 * ending.
	 */
	private int savedPlayTime = 0;

	// ===================== 遊戲狀態 =====================
	public int stageIndex = 0;
	private boolean loadFlag = false;

	// ===================== 設定值 =====================
	private int[] settings = new int[42];
	private boolean uploading;


	/**
	 * Loads sounds, settings and menus, then sets the title state before startThread(), since what
	 * happens next is chosen by gameState.
	 */
	MagicTowerGame(MIDlet midlet) {
		super(midlet);
		System.out.println("MIDlet midlet");
		initApp();
		gameState = STATE_TITLE;
		startThread();
	}
	// ============================================================
	// 初始化
	// ============================================================
	public void initApp() {
		System.out.println("doInitApp");
		// Every MIDI resource is read fully into soundData before MidiPlayer is built from that
		// array.
		for (int i = 0; i < soundPaths.length; i++) {
			soundData[i] = Util.readResource(soundPaths[i]);
		}
		soundPlayer = new MidiPlayer(soundData);
		try {
			// 讀取儲存資料
			saveData = PrefStore.getInstance(getMidlet());
			// 套用 sound
			settings[0] = saveData.getInt("sound", 0);
			// Stored values: 0 when never set, 1 on, 2 off; only 2 disables, so a first run starts
			// with sound on.
			soundPlayer.setEnabled(settings[0] != 2);
		} catch (Exception e) {
			System.out.println(e);
		}
		// 套用 sound label
		soundLabel = SOUND_PREFIX_TEXT + (soundPlayer.isEnabled() ? ON_TEXT : OFF_TEXT);

		helpForm = new MessageForm(HELP_TEXT, getDisplay(), getMenu());
		helpForm.append(INTRO_TEXT);
		aboutForm = new MessageForm(ABOUT_TEXT, getDisplay(), getMenu());
		aboutForm.append(CREDIT_TEXT);

		// Both boxes take up to 10 characters; the phone box accepts digits only through
		// TextField.NUMERIC.
		nameBox = new TextBox(UPLOAD_NAME_TEXT, "", 10, TextField.ANY);
		// The OK and Send labels are how commandAction tells the two boxes' commands apart.
		nameBox.addCommand(new Command(OK_TEXT, Command.OK, 1));

		phoneBox = new TextBox(UPLOAD_PHONE_TEXT, "", 10, TextField.NUMERIC);
		phoneBox.addCommand(new Command(SEND_TEXT, Command.OK, 1));

		getMenu().addItemIfAbsent(newGameLabel, null);
		// Load appears only when a saved level is nonzero, and the gallery only once the win flag
		// equals 1.
		if (saveData.getInt("level", 0) != 0) {
			getMenu().addItemIfAbsent(loadLabel, null);
		}
		if (saveData.getInt("win", 0) == 1) {
			getMenu().addItemIfAbsent(rewardLabel, null);
		}
		getMenu().addItemIfAbsent(soundLabel, null);
		getMenu().addItemIfAbsent(helpLabel, null);
		getMenu().addItemIfAbsent(aboutLabel, null);
		getMenu().addItemIfAbsent(exitLabel, null);
	}


	public void resumeIfShown() {
		System.out.println("doStartApp");
	}

	public void pauseGame() {
		System.out.println("doPauseApp");
		// Only active play opens the menu on pause; other screens are left as they are.
		if (gameState == STATE_PLAYING)
			showMenu();
	}

	public void quit() {
		System.out.println("doDestroyApp");
		// The base screen's tick timer is cancelled before the MIDlet is told to exit; any
		// exception from notifyDestroyed is swallowed.
		getTickTimer().cancel();
		try {
			getMidlet().notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public void onTick() {

	}

	// ===== 新遊戲 =====
	public void onItemSelected(String item) {
		System.out.println("i: " + item);
		// Any menu action drops the picture in slot 12 so its image can be reclaimed.
		if (images[12] != null) {
			images[12] = null;
		}
		// From the in-game menu a new game goes through newGame; from title or game-over it
		// switches to STAGE_START, shows this canvas and rebuilds the menu.
		if (item.equals(newGameLabel)) {
			gameStartTime = System.currentTimeMillis();
			savedPlayTime = 0;
			if (gameState == STATE_PLAYING) {
				newGame();
			} else {
				gameState = STATE_STAGE_START;
				startThread();
				getDisplay().setCurrent(this);
				setMenuItems();
			}
		}
		// ===== 讀取遊戲 =====
		else if (item.equals(loadLabel)) {
			if (timer != null) {
				timer = null;
			}
			if (images[12] != null) {
				images[12] = null;
			}
			gameStartTime = System.currentTimeMillis();
			// Floor tiles are restored from the record store before stageLoaded is set, so the
			// coming STAGE_START copies the restored floor into currentMap without writing
			// anything back.
			loadRecord();
			stageLoaded = true;
			try {
				saveData = PrefStore.getInstance(getMidlet());
				stageIndex = saveData.getInt("stage", 0);
				mapX = (byte) saveData.getInt("map_x", 0);
				mapY = (byte) saveData.getInt("map_y", 0);
				// The hero is rebuilt on the saved tile; because stageLoaded is true, STAGE_START
				// will not move it.
				hero = new PlayerController(saveData.getInt("posi_x", 0), saveData.getInt("posi_y", 0), TILE_SIZE, TILE_SIZE, this);
				hero.level = saveData.getInt("level", 0);
				hero.attack = saveData.getInt("force", 0);
				hero.defense = saveData.getInt("defend", 0);
				hero.health = saveData.getInt("blood", 0);
				// The hero's gold is stored under the "money" key.
				hero.gold = saveData.getInt("money", 0);
				hero.experience = saveData.getInt("exp", 0);
				hero.redKeys = saveData.getInt("key_r", 0);
				hero.yellowKeys = saveData.getInt("key_y", 0);
				hero.blueKeys = saveData.getInt("key_b", 0);
				savedPlayTime = saveData.getInt("game_time", 0);
				// 0/1 ints become booleans, the inverse of writeGameData.
				for (int i = 0; i < 30; i++) {
					statusFlags[i] = saveData.getInt("status_" + i, 0) != 0;
				}
			} catch (Exception e) {
				System.out.print("err123: " + e);
			}

			gameState = STATE_STAGE_START;
			this.startThread();
			this.getDisplay().setCurrent(this);
			this.setMenuItems();
		}
		// ===== 保存遊戲=====
		else if (item.equals(saveLabel)) {
			// saveRecord also stores the scalar fields via writeGameData; the toast reports only
			// whether the tile record was written.
			if (saveRecord()) {
				showMessage("儲存成功!");
			} else {
				showMessage("儲存失敗!");
			}
			// Clearing the cache and flushing repaints the map under the closed menu.
			clearTileCache();
			this.flush();
			this.getDisplay().setCurrent(this);
		}
		// ===== 聲音=====
		else if (item.equals(soundLabel)) {
			// The player is flipped first, then the menu entry is renamed in place and the new
			// label remembered so the next selection still matches.
			soundPlayer.setEnabled(!soundPlayer.isEnabled());
			String soundLabelText = SOUND_PREFIX_TEXT + (soundPlayer.isEnabled() ? ON_TEXT : OFF_TEXT);
			getMenu().putItem(soundLabel, soundLabelText, null);
			soundLabel = soundLabelText;
			// Stored as 1 or 2, never 0, so initApp can tell a chosen setting from an unset one.
			saveData.putInt("sound", soundPlayer.isEnabled() ? 1 : 2);
			try {
				saveData.save(false);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		// 播放欣賞圖片
		else if (item.equals(rewardLabel)) {
			// Starts the gallery at picture 0 in STATE_GIRL with StateTicker every 7000 ms;
			// showGirlSequence steps girlIndex through 0 to 3.
			System.out.println("show");
			soundPlayer.play(6);
			girlIndex = 0;
			gameState = STATE_GIRL;
			resetTimer();
			timer.schedule(new StateTicker(this), 0, 7000);
		} else if (item.equals(exitLabel)) {
			quit();
			return;
		} else if (item.equals(helpLabel)) {
			getDisplay().setCurrent(helpForm);
		} else if (item.equals(aboutLabel)) {
			getDisplay().setCurrent(aboutForm);
		} else {
			// Any other label, such as continue, just repaints the game.
			clearTileCache();
			this.flush();
			this.getDisplay().setCurrent(this);
		}
	}

	private void setMenuItems() {
		// Title and game-over remove the in-game entries and prepend load and gallery when
		// available; new game is prepended last so it ends up first.
		switch (gameState) {
		// ===== 標題與結束選單 =====
		case STATE_TITLE:
		case STATE_STAGE_OVER:
			getMenu().removeItem(continueLabel);
			getMenu().removeItem(saveLabel);
			getMenu().removeItem(newGameLabel);
			if (saveData.getInt("win", 0) != 0) {
				getMenu().prependItemIfAbsent(rewardLabel, null);
			}
			if (saveData.getInt("level", 0) != 0) {
				getMenu().prependItemIfAbsent(loadLabel, null);
			}
			getMenu().prependItemIfAbsent(newGameLabel, null);
			getMenu().setEnabled(false);
			break;
		// ===== 樓層開始 =====
		case STATE_STAGE_START:
			// STAGE_START falls through into PLAYING after dropping title-only entries, so both
			// states add continue and save.
			getMenu().removeItem(loadLabel);
			getMenu().removeItem(rewardLabel);
			// ===== 遊戲中 =====
		case STATE_PLAYING: {
			getMenu().prependItemIfAbsent(saveLabel, null);
			getMenu().prependItemIfAbsent(continueLabel, null);
			getMenu().setEnabled(false);
		}
			break;
		}
	}

	// ============================================================
	// 儲存
	// ============================================================
	private void writeGameData() {
		System.out.println("updatedData");
		// Every key here must match the one read back in the load branch of onItemSelected, such
		// as gold under money and attack under force.
		saveData.putInt("stage", stageIndex);
		saveData.putInt("posi_x", hero.position.x);
		saveData.putInt("posi_y", hero.position.y);
		saveData.putInt("map_x", mapX);
		saveData.putInt("map_y", mapY);
		saveData.putInt("level", hero.level);
		saveData.putInt("force", hero.attack);
		saveData.putInt("defend", hero.defense);
		saveData.putInt("blood", hero.health);
		saveData.putInt("money", hero.gold);
		saveData.putInt("exp", hero.experience);
		saveData.putInt("key_r", hero.redKeys);
		saveData.putInt("key_y", hero.yellowKeys);
		saveData.putInt("key_b", hero.blueKeys);
		// This session's milliseconds over 1000 plus the loaded seconds: 90000 ms after loading
		// 300 stores 390.
		saveData.putInt("game_time",
				(int) (System.currentTimeMillis() - gameStartTime) / 1000 + savedPlayTime);
		for (int i = 0; i < 30; i++) {
			saveData.putInt("status_" + i, statusFlags[i] ? 1 : 0);
		}
		try {
			// A failed save is only logged, so callers cannot tell whether these fields reached
			// storage.
			saveData.save(false);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	// ============================================================
	// 遊戲紀錄
	// ============================================================
	public byte[] loadRecord() {
		System.out.println("loadRecord");
		// Reads the first record of game_record and unpacks 13 floors of 121 bytes into
		// TileMap.tiles, in the order saveRecord packs them.
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("game_record", true);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			data = re.nextRecord();
			// Byte i*121 + j goes to floor i at [j/11][j%11]; byte 130, for example, is floor 1,
			// [0][9].
			for (int i = 0; i <= 12; i++) {
				for (int j = 0; j < 121; j++)
					TileMap.tiles[i][j / 11][j % 11] = data[i * 121 + j];
			}
			try {
				re.destroy();
			} catch (Exception e) {
				System.out.println("err 13");
			}
		} catch (Exception e) {
			System.out.println("err 14");
		} finally {

			try {
				// Closing runs in finally; if the open itself failed, the resulting exception is
				// caught and logged here too.
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println("err 15");
			}
		}
		return data;
	}

	// ===== 保存遊戲紀錄 =====
	public boolean saveRecord() {
		System.out.println("saveRecord");
		// Scalar fields are stored first, then every floor goes into one record.
		writeGameData();
		RecordStore store = null;
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			// The hero's cell is set to the floor code (6 on floor 0, 8 elsewhere) so the saved
			// map holds no hero sprite; it is put back to 104 after packing.
			if (stageIndex == 0) {
				currentMap[hero.position.x][hero.position.y] = 6;
			} else {
				currentMap[hero.position.x][hero.position.y] = 8;
			}
			// The floor being played is taken from currentMap, since TileMap.tiles receives it
			// only on the next floor change; 13 floors of 11 columns of 11 bytes make 1573 bytes.
			for (int i = 0; i <= 12; i++) {
				if (stageIndex == i) {
					for (int j = 0; j < 11; j++) {
						out.write(currentMap[j]);
					}
				} else {
					for (int j = 0; j < 11; j++) {
						out.write(TileMap.tiles[i][j]);
					}
				}
			}
			currentMap[hero.position.x][hero.position.y] = 104;
			byte[] data = out.toByteArray();
			out.close();

			store = RecordStore.openRecordStore("game_record", true);
			// One record is the whole slot: added the first time, overwritten by its id
			// afterwards.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				RecordEnumeration re = store.enumerateRecords(null, null, false);
				store.setRecord(re.nextRecordId(), data, 0, data.length);
				try {
					re.destroy();
				} catch (Exception e) {
					System.out.println("err 14");
				}
			}
			return true;
		} catch (Exception e) {
			System.out.println("err 15: " + e);
			return false;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println("err 16: " + e);
			}
		}
	}

	// ============================================================
	// 按鍵
	// ============================================================
	public void keyRepeated(int keyCode) {
		// A held key repeats the press handling, so holding a direction keeps walking.
		keyPressed(keyCode);
	}

	public synchronized void keyPressed(int keyCode) {
		System.out.println("Keypress: " + keyCode);
		// The game action is looked up for the default branch, but keypad digits are matched on
		// the raw keyCode first.
		int action = keyCode;
		try {
			action = getGameAction(keyCode);
		} catch (Exception _ex) {
		}
		// Any key during play with a dialog open turns its page before the key is handled as
		// usual.
		if (gameState == STATE_PLAYING && dialogOpen) {
			dialogScroll++;

		}
		switch (keyCode) {
		// ===== 離開	=====
		case KEY_PHONE_OFF:
			System.out.println("KEYCODE_PHONEOFF");
			quit();
			return;
		// ===== menu	=====
		case KEY_SOFT_LEFT:

			System.out.println("KEYCODE_SOFTPAUSE");
			return;
		case KEY_SOFT_RIGHT:

			System.out.println("KEYCODE_SOFTMENU");
			// The menu opens only with no overlay up, so each overlay is closed only through its
			// own keys.
			if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen && !dialogOpen && !messageShowing
					&& !pictureOpen) {
				showMenu();
			}
			break;

		// ===== 2 =====
		case KEY_2:
			System.out.println("NUM_2");
			if (gameState == STATE_PLAYING) {
				// With a shop or level-up menu open, up moves the cursor instead of the hero; left
				// and right do nothing there.
				if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
					hero.move(PlayerController.UP);
				} else {
					menuSelection--;
				}
			}
			break;

		// ===== 4 =====
		case KEY_4:
			System.out.println("NUM_4");
			if (gameState == STATE_PLAYING) {
				if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
					hero.move(PlayerController.LEFT);
				}
			}
			break;

		// ===== 6 =====
		case KEY_6:
			System.out.println("NUM_6");
			if (gameState == STATE_PLAYING) {
				if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
					hero.move(PlayerController.RIGHT);
				}
			}
			break;

		// ===== 8 =====
		case KEY_8:
			System.out.println("NUM_8");
			if (gameState == STATE_PLAYING) {
				if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
					hero.move(PlayerController.DOWN);
				} else {
					menuSelection++;
				}
			}
			break;

		// ===== * =====
		case KEY_STAR:
			System.out.println("42");
			// Star toggles between play and the hero stats screen, never during battle or on floor
			// 0; the play timer is cancelled on both transitions and is scheduled again only in
			// onLoaded's STATE_PLAYING branch.
			if (!battleActive) {
				if (gameState == STATE_INFO && stageIndex != 0) {
					if (timer != null) {
						timer.cancel();
					}
					gameState = STATE_PLAYING;
					startThread();
					// The stats screen painted over the map, so every cell must be redrawn.
					clearTileCache();
					break;
				}
				if (gameState == STATE_PLAYING && stageIndex != 0) {
					if (timer != null) {
						timer.cancel();
					}
					gameState = STATE_INFO;
					startThread();
					break;
				}
			}
			break;
		

			// ===== # =====
		case KEY_POUND:
			System.out.println("35");
			// Same toggle as star, for the monster list screen.
			if (!battleActive) {
				if (gameState == STATE_INFO_2 && stageIndex != 0) {
					if (timer != null) {
						timer.cancel();
					}
					gameState = STATE_PLAYING;
					startThread();
					clearTileCache();
					break;
				}
				if (gameState == STATE_PLAYING && stageIndex != 0) {
					if (timer != null) {
						timer.cancel();
					}
					gameState = STATE_INFO_2;
					startThread();
					break;
				}
			}

			break;

		// ===== 0 =====
		case KEY_0:
			System.out.println("NUM_0");
			// Fleeing ends the battle at once; the monster stays on its cell and the hero regains
			// control.
			if (gameState == STATE_PLAYING && battleActive) {
				battleActive = false;
				soundPlayer.play(4);
				clearTileCache();
				hero.canAct = true;
				break;
			}
			break;

		// ===== 5 =====
		case KEY_5:
			System.out.println("NUM_5");
			if (gameState == STATE_PLAYING) {
				// Key 5 confirms the highlighted entry of the open menu, checked in the order
				// sales, level-up, key shop; when a price is not met, nothing changes and no
				// message shows.
				if (salesMenuOpen) {
					switch (menuSelection) {
					case 1:
						if (hero.gold >= 20) {
							hero.gold -= 20;
							hero.health += 200;
							showMessage(HP_200_MSG);
						}
						break;
					case 2:
						if (hero.gold >= 40) {
							hero.gold -= 40;
							hero.health += 400;
							showMessage(HP_400_MSG);
						}
						break;
					case 3:
						if (hero.gold >= 50) {
							hero.gold -= 50;
							// Random bonus of 2 to 5: nextInt() % 4 lies in -3..3, its absolute
							// value in 0..3, plus 2.
							hero.bonus = Math.abs(hero.rng.nextInt() % 4) + 2;
							hero.attack += hero.bonus;
							showMessage(ATTACK_UP_MSG + hero.bonus);
						}
						break;
					case 4:
						if (hero.gold >= 50) {
							hero.gold -= 50;
							hero.bonus = Math.abs(hero.rng.nextInt() % 4) + 2;
							hero.defense += hero.bonus;
							showMessage(DEFENSE_UP_MSG + hero.bonus);
						}
						break;
					default:
						// Leave, or any selection without its own case, closes the menu and
						// returns control to the hero.
						clearTileCache();
						salesMenuOpen = false;
						hero.canAct = true;
						break;
					}
					break;
				}
				if (godMenuOpen) {
					switch (menuSelection) {
					case 1:
						// Level-up costs 90 + 10 × level experience: 120 at level 3, granting 500
						// HP and 7 attack and defense.
						if (hero.experience >= 90 + hero.level * 10) {
							hero.experience -= 90 + hero.level * 10;
							hero.level++;
							hero.health += 500;
							hero.attack += 7;
							hero.defense += 7;
							showMessage("HP加500攻加7防加7");
						}
						break;
					default:
						clearTileCache();
						godMenuOpen = false;
						hero.canAct = true;
						break;
					}
					break;
				}
				if (spriteMenuOpen) {
					switch (menuSelection) {
					case 1:
						if (hero.gold >= 20) {
							hero.gold -= 20;
							hero.yellowKeys++;
							showMessage("黃鑰匙增加1");
						}
						break;
					case 2:
						if (hero.gold >= 50) {
							hero.gold -= 50;
							hero.blueKeys++;
							showMessage("藍鑰匙增加1");
						}
						break;
					case 3:
						if (hero.gold >= 100) {
							hero.gold -= 100;
							hero.redKeys++;
							showMessage("紅鑰匙增加1");
						}
						break;
					case 4:
						if (hero.gold >= 100) {
							hero.gold -= 100;
							// The experience granted is half the current level-up cost: at level
							// 3, (90 + 30) / 2 = 60.
							hero.bonus = (90 + hero.level * 10) / 2;
							hero.experience += hero.bonus;
							showMessage("經驗值加" + hero.bonus);
						}
						break;
					default:
						clearTileCache();
						spriteMenuOpen = false;
						hero.canAct = true;
						break;
					}
				}
				break;
			}
			break;

		
		// ===== 1 =====
		case KEY_1:
			System.out.println("NUM_1");
			// Each debug press adds 1 HP, one key of each colour and 10 attack and defense.
			if (debugMode) {
				hero.health++;
				hero.redKeys++;
				hero.yellowKeys++;
				hero.blueKeys++;
				hero.attack += 10;
				hero.defense += 10;
			} else {
				cheatStep++;
			}
			break;
		// ===== 3 =====
		case KEY_3:
			System.out.println("NUM_3");
			if (debugMode) {
				if (gameState == STATE_PLAYING) {
					upFloor();
				}
				break;
			}
			if (cheatStep == 5) {
				debugMode = true;
				break;
			} else {
				cheatStep = 6;
			}
			break;
		// ===== 7 =====
		case KEY_7:
			System.out.println("NUM_7");
			if (debugMode) {
				if (gameState == STATE_PLAYING) {
					showPicture();
				}
				break;
			} else {
				cheatStep = 0;
			}
			break;
		// ===== 9 =====
		case KEY_9:
			System.out.println("NUM_9");
			if (debugMode && gameState == STATE_PLAYING) {
				downFloor();
				break;
			}
			break;

		default: {
			if (gameState == STATE_PLAYING) {
				// Arrow-key game actions mirror the keypad 2/4/6/8 handling above.
				switch (action) {
				case UP:
					if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
						hero.move(PlayerController.UP);
					} else {
						menuSelection--;
					}
					break;
				case DOWN:
					if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
						hero.move(PlayerController.DOWN);
					} else {
						menuSelection++;
					}
					break;
				case LEFT:
					if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
						hero.move(PlayerController.LEFT);
					}
					break;
				case RIGHT:
					if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
						hero.move(PlayerController.RIGHT);
					}
					break;
				// FIRE
				case FIRE:
					if(gameState == STATE_PLAYING)
						System.out.println("fire");
					break;
				}
			}
			break;
		}
		}
	}

	// ============================================================
	// 主渲染
	// ============================================================
	public void render(Graphics g) {
		g.setFont(smallFont);
		switch (gameState) {
		case STATE_PLAYING:
			// Walks the 8x7 visible window of 16-pixel cells, clipping to each cell and drawing it
			// only when its code differs from tileCache.
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 7; y++) {
					currentTile = currentMap[x + mapX][y + mapY];
					g.setClip(x * 16, y * 16, 16, 16);
					// 瓦片有變化才畫
					if (currentMap[x + mapX][y + mapY] != tileCache[x][y]) {
						tileCache[x][y] = currentMap[x + mapX][y + mapY];
						if (currentTile < 8) {
							// The tile sheet is 15 cells wide, so code c sits at column (c-1)%15,
							// row (c-1)/15; code 6 is column 5, row 0, the same cell used as
							// floor-0 ground below.
							g.drawImage(images[7], x * 16 - (currentTile - 1) % 15 * 16,
									y * 16 - (currentTile - 1) / 15 * 16, Graphics.TOP | Graphics.LEFT);
						} else {
							// 地板
							if (stageIndex == 0) {
								// Ground under every other code: sheet column 5 on floor 0 and
								// column 7 (code 8) elsewhere, matching the codes written into
								// cleared cells.
								g.drawImage(images[7], x * 16 - 80, y * 16, Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(images[7], x * 16 - 112, y * 16, Graphics.TOP | Graphics.LEFT);
							}
							// 圖塊圖形
							if (currentTile < 30) {
								g.drawImage(images[7], x * 16 - (currentTile - 1) % 15 * 16,
										y * 16 - (currentTile - 1) / 15 * 16, Graphics.TOP | Graphics.LEFT);
							// 怪物圖形
							} else if (currentTile < 100) {
								// Monster codes from 31 are laid out 6 per row: code 37 is column
								// 0, row 1 of the monster sheet.
								g.drawImage(images[9], x * 16 - (currentTile - 31) % 6 * 16,
										y * 16 - (currentTile - 31) / 6 * 16, Graphics.TOP | Graphics.LEFT);
							// 主角圖形
							} else {
								// Hero frames run along one row, code 101 at column 0.
								g.drawImage(images[8], x * 16 - (currentTile - 101) * 16, y * 16,
										Graphics.TOP | Graphics.LEFT);
							}
						}
						// 換樓層的轉場效果
						if (floorChanging) {
							// Draws transitionFrame+1 copies of the sheet cell 14 columns over and
							// one row down, each shifted right by m%2 and down by m/2 inside a
							// moved clip.
							for (int m = 0; m <= transitionFrame; m++) {
								g.setClip(x * 16 + m % 2, y * 16 + m / 2, 16, 16);
								g.drawImage(images[7], (x * 16 + m % 2) - 14 * 16,
										(y * 16 + m / 2) - 16, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}

			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(images[10], 0, 112, Graphics.TOP | Graphics.LEFT);
			// Attack and defense show 3 digits and HP 4, so larger values show only their low
			// digits.
			drawNumber(g, hero.attack, 19, STATUS_BAR_Y, 3);
			drawNumber(g, hero.defense, STAT_COL_2_X, STATUS_BAR_Y, 3);
			drawNumber(g, hero.health, STAT_COL_3_X, STATUS_BAR_Y, 4);
			if (floorChanging) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);
				if (heroDead) {
					g.drawString(GAME_OVER_TEXT,
							(getWidth() - g.getFont().stringWidth(GAME_OVER_TEXT)) / 2,
							(getHeight() - g.getFont().getHeight() - 16) / 2, Graphics.TOP | Graphics.LEFT);
					// After death the text holds for 20 frames, then the state becomes game-over
					// and newGame resets the run and brings back the menu.
					if (transitionFrame >= 20) {
						floorChanging = false;
						gameState = STATE_STAGE_OVER;
						newGame();
					}
				} else {
					g.drawString(TOWER_FLOOR_PREFIX + stageIndex + FLOOR_SUFFIX,
							(getWidth()
									- g.getFont().stringWidth(TOWER_FLOOR_PREFIX + stageIndex + FLOOR_SUFFIX))
									/ 2,
							((getHeight() - g.getFont().getHeight()) - 16) / 2, Graphics.TOP | Graphics.LEFT);
					// The floor name holds for 5 frames before enterFloor loads the new floor;
					// upFloor or downFloor has already changed stageIndex.
					if (transitionFrame >= 5) {
						floorChanging = false;
						enterFloor();
					}
				}
				transitionFrame++;
			}
			if (dialogOpen) {
				// Text is paged 12 characters at a time as two lines of 6, and the dialog closes
				// once dialogScroll*12 reaches the length; for 20 characters, page 0 shows 0–5 and
				// 6–11, page 1 shows 12–17 and 18–19, then it closes.
				if (dialogScroll * 12 < dialogText.length()) {
					g.setClip(dialogX, dialogY, 96, 32);
					g.setColor(0);
					g.fillRoundRect(dialogX, dialogY, 96, 32, 8, 8);
					g.setColor(0xffffff);
					if ((dialogScroll + 1) * 12 < dialogText.length()) {
						g.drawString(dialogText.substring(dialogScroll * 12, dialogScroll * 12 + 6),
								dialogX + 4, dialogY + 2, Graphics.TOP | Graphics.LEFT);
						g.drawString(dialogText.substring(dialogScroll * 12 + 6, (dialogScroll + 1) * 12),
								dialogX + 4, dialogY + 18, Graphics.TOP | Graphics.LEFT);
					} else if (dialogScroll * 12 + 6 < dialogText.length()) {
						g.drawString(dialogText.substring(dialogScroll * 12, dialogScroll * 12 + 6),
								dialogX + 4, dialogY + 2, Graphics.TOP | Graphics.LEFT);
						g.drawString(dialogText.substring(dialogScroll * 12 + 6, dialogText.length()),
								dialogX + 4, dialogY + 18, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(dialogText.substring(dialogScroll * 12, dialogText.length()),
								dialogX + 4, dialogY + 2, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// On close, floor-specific follow-ups run from statusFlags: more narration,
					// opening a menu or a picture; each clears its trigger or sets a done flag so
					// it fires once.
					clearTileCache();
					dialogOpen = false;
					hero.canAct = true;
					switch (stageIndex) {
					case 0:
						// Floor 0: flag 3 chains the rescue narration; flag 4, set by the second
						// kill on this floor, turns a plus of cells around (5,6) into floor and
						// moves up a floor.
						if (statusFlags[3]) {
							statusFlags[3] = false;
							showDialogAt(RESCUE_NARRATION_TEXT, 5, 6);
						} else if (statusFlags[4]) {
							hero.canAct = false;
							statusFlags[4] = false;
							currentMap[5][5] = 6;
							currentMap[5][6] = 6;
							currentMap[5][7] = 6;
							currentMap[4][6] = 6;
							currentMap[6][6] = 6;
							upFloor();
						}
						break;
					case 1:
						if (statusFlags[6]) {
							statusFlags[6] = false;
							activateSprite();
						}
						break;
					case 3:
						if (statusFlags[9]) {
							statusFlags[9] = false;
							activateSales();
						} else if (statusFlags[13]) {
							statusFlags[13] = false;
							activateGod();
						}
						break;
					case 4:
						// Pictures on floors 4, 8 and 11 need their story flag plus a done flag
						// (26, 27, 28) so the 500 HP gift is given once.
						if (statusFlags[26] == false && statusFlags[15]) {
							hero.health += 500;
							showPicture();
							statusFlags[26] = true;
						}
						break;
					case 8:
						if (statusFlags[27] == false && statusFlags[17]) {
							hero.health += 500;
							showPicture();
							statusFlags[27] = true;
						}
						break;
					case 9:
						if (statusFlags[20]) {
							statusFlags[20] = false;
							activateSales();
						}
						break;
					case 10:
						if (statusFlags[22]) {
							statusFlags[22] = false;
							activateGod();
						}
						break;
					case 11:
						if (statusFlags[28] == false && statusFlags[23]) {
							hero.health += 500;
							showPicture();
							statusFlags[28] = true;
						}
						break;
					}
				}
				g.setClip(0, 0, getWidth(), getHeight());
			}
			// ---------------------------------------------------------------------//
			if (spriteMenuOpen) {
				g.setClip(25, 15, 85, 96);
				g.setColor(0);
				g.fillRoundRect(25, 15, 85, 96, 8, 8);
				g.setColor(0xffffff);
				g.drawString(YELLOW_KEY_ITEM_TEXT, 47, 20, Graphics.TOP | Graphics.LEFT);
				g.drawString(BLUE_KEY_ITEM_TEXT, 47, 39, Graphics.TOP | Graphics.LEFT);
				g.drawString(RED_KEY_ITEM_TEXT, 47, 58, Graphics.TOP | Graphics.LEFT);
				g.drawString(WHITE_GEM_ITEM_TEXT, 47, 77, Graphics.TOP | Graphics.LEFT);
				g.drawString(LEAVE_TEXT, 47, 96, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xff0000);
				// keyPressed moves the cursor without bounds, so it is clamped here before use.
				if (menuSelection < 1)
					menuSelection = 1;
				if (menuSelection > 5)
					menuSelection = 5;
				switch (menuSelection) {
				case 1:
					g.drawString(YELLOW_KEY_ITEM_TEXT, 47, 20, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawString(BLUE_KEY_ITEM_TEXT, 47, 39, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					g.drawString(RED_KEY_ITEM_TEXT, 47, 58, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawString(WHITE_GEM_ITEM_TEXT, 47, 77, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.drawString(LEAVE_TEXT, 47, 96, Graphics.TOP | Graphics.LEFT);
					break;
				}
				// Item icons are single 16x16 cells of the tile sheet, picked by fixed negative
				// offsets.
				g.setClip(28, 18, 16, 16);
				g.drawImage(images[7], -116, 18, Graphics.TOP | Graphics.LEFT);
				g.setClip(28, 37, 16, 16);
				g.drawImage(images[7], -132, 37, Graphics.TOP | Graphics.LEFT);
				g.setClip(28, 56, 16, 16);
				g.drawImage(images[7], -100, 56, Graphics.TOP | Graphics.LEFT);
				g.setClip(28, 75, 16, 16);
				g.drawImage(images[7], -180, 75, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
			}
			//---------------------------------------------------------------------//
			if (salesMenuOpen) {
				// Sales overlay uses the same five-row layout as the key shop, 2 pixels further
				// right.
				g.setClip(27, 15, 80, 95);
				g.setColor(0);
				g.fillRoundRect(27, 15, 80, 95, 8, 8);
				g.setColor(0xffffff);
				g.drawString(RED_POTION_ITEM_TEXT, 49, 20, Graphics.TOP | Graphics.LEFT);
				g.drawString(BLUE_POTION_ITEM_TEXT, 49, 39, Graphics.TOP | Graphics.LEFT);
				g.drawString(RED_GEM_ITEM_TEXT, 49, 58, Graphics.TOP | Graphics.LEFT);
				g.drawString(GREEN_GEM_ITEM_TEXT, 49, 77, Graphics.TOP | Graphics.LEFT);
				g.drawString(LEAVE_TEXT, 49, 96, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xff0000);
				if (menuSelection < 1)
					menuSelection = 1;
				if (menuSelection > 5)
					menuSelection = 5;
				switch (menuSelection) {
				case 1:
					g.drawString(RED_POTION_ITEM_TEXT, 49, 20, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawString(BLUE_POTION_ITEM_TEXT, 49, 39, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					g.drawString(RED_GEM_ITEM_TEXT, 49, 58, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawString(GREEN_GEM_ITEM_TEXT, 49, 77, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.drawString(LEAVE_TEXT, 49, 96, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.setClip(30, 18, 16, 16);
				g.drawImage(images[7], -194, 18, Graphics.TOP | Graphics.LEFT);
				g.setClip(30, 37, 16, 16);
				g.drawImage(images[7], 30, 21, Graphics.TOP | Graphics.LEFT);
				g.setClip(30, 56, 16, 16);
				g.drawImage(images[7], -146, 56, Graphics.TOP | Graphics.LEFT);
				g.setClip(30, 75, 16, 16);
				g.drawImage(images[7], -162, 75, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
			}
			//---------------------------------------------------------------------//
			if (godMenuOpen) {
				g.setClip(30, 20, 80, 45);
				g.setColor(0);
				g.fillRoundRect(30, 20, 80, 45, 8, 8);
				g.setColor(0xffffff);
				g.drawString(LEVEL_UP_ONE_TEXT, 40, 25, Graphics.TOP | Graphics.LEFT);
				g.drawString(LEAVE_TEXT, 40, 44, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xff0000);
				// The level-up overlay has two rows, so the cursor is clamped to 1..2.
				if (menuSelection < 1)
					menuSelection = 1;
				if (menuSelection > 2)
					menuSelection = 2;
				switch (menuSelection) {
				case 1:
					g.drawString(LEVEL_UP_ONE_TEXT, 40, 25, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.drawString(LEAVE_TEXT, 40, 44, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.setClip(0, 0, getWidth(), getHeight());
			}
			if (pictureOpen) {
				// The picture stays 52 frames; on floor 11 closing it records the win and starts
				// the ending, elsewhere the hero regains control.
				pictureFrame++;
				g.setClip(0, 0, getWidth(), getHeight());
				if (images[12] != null) {
					g.drawImage(images[12], (getWidth() - 90) / 2, 11, Graphics.TOP | Graphics.LEFT);
				}
				if (pictureFrame > 52) {
					clearTileCache();
					pictureOpen = false;
					images[12] = null;
					if (stageIndex == 11) {
						// The win flag adds the gallery entry to the title menu.
						saveData.putInt("win", 1);
						try {
							saveData.save(false);
						} catch (Exception e) {
							System.out.println(e);
						}
						gameEnd();
					} else {
						hero.canAct = true;
					}
				}
			}
			if (messageShowing) {
				// Toast centred with 4 pixels of padding on each side and 2 above and below,
				// closing after its fifth frame; control returns only if no menu is open.
				int widthSize = g.getFont().stringWidth(messageText);
				int heightSize = g.getFont().getHeight();
				g.setClip(getWidth() / 2 - 4 - widthSize / 2, getHeight() / 2 - 2 - heightSize / 2,
						widthSize + 8, heightSize + 4);
				g.setColor(0);
				g.fillRect(getWidth() / 2 - 4 - widthSize / 2, getHeight() / 2 - 2 - heightSize / 2,
						widthSize + 8, heightSize + 4);
				g.setColor(0xffffff);
				g.drawString(messageText, getWidth() / 2 - widthSize / 2, getHeight() / 2 - heightSize / 2,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
				messageFrame++;
				if (messageFrame > 4) {
					clearTileCache();
					messageShowing = false;
					if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen) {
						hero.canAct = true;
					}
				}
			}
			if (battleActive) {
				// Battle music is replayed whenever the player reports PREFETCHED, the MMAPI state
				// of a player that is ready but not playing.
				if (soundPlayer.getState() == Player.PREFETCHED) {
					soundPlayer.play(2);
				}
				messageFrame++;
				// Rows 1 to 6 are covered with plain ground; row 0 is under the frame image drawn
				// at y 0 for the monster's stats.
				for (int j = 0; j < 8; j++) {
					for (int k = 1; k < 7; k++) {
						g.setClip(j * 16, k * 16, 16, 16);
						if (stageIndex == 0) {
							g.drawImage(images[7], j * 16 - 5 * 16, k * 16, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(images[7], j * 16 - 7 * 16, k * 16, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				g.setClip(0, 0, getWidth(), getHeight());
				g.drawImage(images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, monsterAttack, 19, 4, 3);
				drawNumber(g, monsterDefense, STAT_COL_2_X, 4, 3);
				drawNumber(g, monsterHp, STAT_COL_3_X, 4, 4);
				g.setClip(MONSTER_SPRITE_X, MONSTER_SPRITE_Y, 16, 16);
				g.drawImage(images[9],
						MONSTER_SPRITE_X - (monsterId - 31) % 6 * 16 - messageFrame % 2 * 16,
						MONSTER_SPRITE_Y - (monsterId - 31) / 6 * 16, Graphics.TOP | Graphics.LEFT);
				g.setClip(PLAYER_SPRITE_X, PLAYER_SPRITE_Y, 16, 16);
				g.drawImage(images[8], -118 - messageFrame % 2 * 16, PLAYER_SPRITE_Y,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
				// Victory is checked before this frame's blows, so the reward comes on the frame
				// after HP reaches 0.
				if (monsterHp <= 0) {
					clearTileCache();
					hero.experience += monsterExp;
					hero.gold += monsterGold;
					battleActive = false;
					if (stageIndex == 0) {
						currentMap[monsterX][monsterY] = 6;
					} else {
						currentMap[monsterX][monsterY] = 8;
					}
					hero.canAct = true;
					showMessage("獲得經驗 " + monsterExp + " 金加 " + monsterGold);
					// Floor 0: the first kill sets flag 0, the second sets flag 4, which the
					// dialog handler turns into the floor exit. Floor 3, monster 33: the first
					// kill sets flag 25, the second sets flag 12 and clears 25.
					if (stageIndex == 0) {
						if (statusFlags[0]) {
							statusFlags[4] = true;
						} else {
							statusFlags[0] = true;
						}
					} else if (stageIndex == 3 && monsterId == 33) {
						if (statusFlags[25] == false) {
							statusFlags[25] = true;
						} else if (!statusFlags[12]) {
							statusFlags[12] = true;
							statusFlags[25] = false;
						}
					}
				} else if (hero.health <= 0) {
					// Death is checked only while the monster still has HP.
					clearTileCache();
					battleActive = false;
					soundPlayer.play(4);
					onHeroDead();
				}
				// From frame 6 on, every odd frame trades blows; damage is attack minus defense
				// when positive, so a hero with attack 30 against defense 20 deals 10 per blow.
				if (messageFrame > 5 && messageFrame % 2 == 1) {
					if (hero.attack > monsterDefense) {
						g.setColor(0xffff62);
						g.drawLine(33, 54, 49, 38);
						g.drawLine(34, 54, 49, 38);
						g.drawLine(33, 53, 49, 38);
						monsterHp -= hero.attack - monsterDefense;
						if (monsterHp <= 0) {
							monsterHp = 0;
							soundPlayer.play(3);
						}
					}
					// The monster strikes back only if the hero's blow left it alive, and hero HP
					// never goes below 0.
					if (monsterAttack > hero.defense && monsterHp != 0) {
						hero.health -= monsterAttack - hero.defense;
						if (hero.health < 0)
							hero.health = 0;
					}
				}
			}
		
			break;
		case STATE_STAGE_OVER:
			// Game-over screen: with endingVisible it scrolls the epilogue, and with uploading it
			// shows the wait text until the upload runs.
			if (soundPlayer.getState() == Player.PREFETCHED) {
				soundPlayer.play(7);
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (endingVisible) {
				g.setColor(0xffffff);
				// Lines sit at height+30 to height+230 minus endScrollY; past height+230 a wait
				// text shows, and past height+300, 35 frames later at 2 pixels each, the name box
				// opens.
				if (getHeight() + 300 - endScrollY < 0) {
					getDisplay().setCurrent(nameBox);
					nameBox.setCommandListener(this);
				} else if (getHeight() + 230 - endScrollY < 0) {
					g.drawString(WAIT_TEXT, 35, 50, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(BOSS_DEFEAT_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 30 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(TOWER_COLLAPSE_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 50 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(ESCORT_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 70 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(RETURN_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 90 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(JOURNEY_END_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 110 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(CREDIT_PLANNER_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 170 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(CREDIT_TECH_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 190 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(CREDIT_ART_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 210 - endScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(CREDIT_TEST_TEXT,
							(getWidth() - g.getFont().stringWidth(BOSS_DEFEAT_TEXT)) / 2,
							getHeight() + 230 - endScrollY, Graphics.TOP | Graphics.LEFT);
				}
				endScrollY += 2;
			} else if (uploading) {
				// Counts 500 ms steps since Send; the upload starts only once at least 1000 ms
				// have passed and the wait text has been on screen.
				elapsedTicks = (int) (System.currentTimeMillis() - startTime) / 500;
				g.setColor(0xffffff);
				g.drawString(UPLOADING_TEXT,
						(getWidth() - g.getFont().stringWidth(UPLOADING_TEXT)) / 2,
						(getHeight() - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				if (elapsedTicks > 1) {
					uploading = false;
					uploadScore();
				}
			}
			break;
		case STATE_INFO: // *
			// Hero stats screen: portrait, level, five stats as 4 digits and the three key counts
			// beside their icons.
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffff);
			g.setClip(10, 20, 32, 32);
			g.drawImage(heroIcon, 10, 20, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawString(LEVEL_TEXT, 12, STAT_LABEL_Y, Graphics.TOP | Graphics.LEFT);
			g.drawString("LV.", 12, 80, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.level, 30, 82, 2);
			g.drawString(ATTACK_LABEL_TEXT, 50, 7, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.attack, 94, 10, 4);
			g.drawString(DEFENSE_LABEL_TEXT, 50, 27, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.defense, 94, 30, 4);
			g.drawString(HP_LABEL_TEXT, 50, 47, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.health, 94, 50, 4);
			g.drawString(GOLD_LABEL_TEXT, 50, 67, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.gold, 94, 70, 4);
			g.drawString(EXP_LABEL_TEXT, 50, 87, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.experience, 94, 90, 4);
			g.setClip(10, 110, 16, 16);
			g.drawImage(images[7], -134, 110, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.yellowKeys, 30, 115, 2);
			g.setClip(46, 110, 16, 16);
			g.drawImage(images[7], -114, 110, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.blueKeys, 66, 115, 2);
			g.setClip(82, 110, 16, 16);
			g.drawImage(images[7], -46, 110, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.redKeys, 102, 115, 2);
			break;
		case STATE_INFO_2: // #
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			// [0] 怪物數量, [1] 是否已列出, [2..7] 怪物編號
			byte[] monstersFound = new byte[8];
			for (int x = 0; x < 11; x++) {
				for (int y = 0; y < 11; y++) {
					if (currentMap[x][y] > 30 && currentMap[x][y] < 100) {
						monstersFound[1] = 0;
						for (int i = 2; i < 8; i++) {
							if (currentMap[x][y] == monstersFound[i])
								monstersFound[1] = 1;
						}

						if (monstersFound[1] == 0 && monstersFound[0] < 6) {
							monstersFound[monstersFound[0] + 2] = currentMap[x][y];
							monstersFound[0]++;
						}
					}
				}

			}

			for (int k = 0; k < monstersFound[0]; k++) {
				g.setClip(10, 6 + 20 * k, 16, 16);
				g.drawImage(images[9], 10 - (monstersFound[k + 2] - 31) % 6 * 16,
						6 + 20 * k - (monstersFound[k + 2] - 31) / 6 * 16, Graphics.TOP | Graphics.LEFT);
				// With startBattle false this only fills the monster fields for display, without
				// music or a battle.
				setMonster(monstersFound[k + 2], 1, 1, false);
				g.setClip(32, 6 + 20 * k, 16, 16);
				g.drawImage(images[7], -160, 6 + 20 * k - 16, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, monsterAttack, 52, 12 + 20 * k, 3);
				g.setClip(75, 6 + 20 * k, 16, 16);
				g.drawImage(images[7], -133, 6 + 20 * k - 16, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, monsterDefense, 95, 12 + 20 * k, 3);
			}

			g.setClip(0, 0, getWidth(), getHeight());
			// Shows a notice when no monster code was found on the floor.
			if (monstersFound[0] == 0) {
				g.setColor(0xffff00);
				g.drawString(NO_MONSTER_TEXT, 10, 6, Graphics.TOP | Graphics.LEFT);
			}
			break;
		
		//===== 圖片
		case STATE_GIRL:
			// Gallery screen: white background with the current picture centred, restarting its
			// music whenever the player is idle.
			if (soundPlayer.getState() == Player.PREFETCHED) {
				soundPlayer.play(6);
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(images[12], (getWidth() - 90) / 2, (getHeight() - 90) / 2, Graphics.TOP | Graphics.LEFT);
			break;
		}
		// Debug overlay shows used heap after a gc, together with the sound player state.
		if (debugMode) {
			g.setColor(0);
			g.fillRect(0, 0, 80, 15);
			g.setColor(0xffffff);
			System.gc(); // 執行垃圾回收
			g.drawString(
					String.valueOf(
							Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " state: " + soundPlayer.getState(),
					0, 0, Graphics.TOP | Graphics.LEFT);
			System.out.println("memory: " + String.valueOf(
					Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		}
	}

	// ========================= 執行緒 =========================
	public void onLoaded() {
		System.out.println("threadAction");
		try {
			// Per-state setup; each branch arranges timers, menus and floor data for whatever
			// gameState holds when it runs.
			switch (gameState) {
			case STATE_TITLE:
				System.out.println("TITLE");

				setMenuEnabled(false);
				// The title state gets a 200 ms StateTicker; onTimerTick, called in this state,
				// moves to loading.
				startTime = System.currentTimeMillis();

				resetTimer();
				timer.schedule(new StateTicker(this), 0, 200);
				break;

			case STATE_STAGE_START:
				heroDead = false;
				System.out.println("STAGE_START");
				if (timer != null) {
					timer.cancel();
				}
				clearTileCache();

				setMenuEnabled(false);
				loadFlag = false;
				// Unless a save was just loaded, the floor being left is stored back with the
				// hero's cell set to code 8: going up it is floor stageIndex-1, going down
				// stageIndex+1. Nothing is stored going down to floor 0, which is also the
				// new-game case.
				if (stageLoaded == false) {
					for (int i = 0; i < TileMap.tiles[stageIndex].length; i++) {
						for (int j = 0; j < TileMap.tiles[stageIndex][0].length; j++) {

							if (goingUp) {
								TileMap.tiles[stageIndex - 1][i][j] = currentMap[i][j];
							} else if (stageIndex != 0) {
								TileMap.tiles[stageIndex + 1][i][j] = currentMap[i][j];
							}
						}
					}
					if (stageIndex != 0) {
						if (goingUp) {
							TileMap.tiles[stageIndex - 1][hero.position.x][hero.position.y] = 8;// 樓下樓梯
						} else {
							TileMap.tiles[stageIndex + 1][hero.position.x][hero.position.y] = 8;// 樓上樓梯
						}
					}
				}
				// The new floor is copied into currentMap, so currentMap is the working copy while
				// TileMap.tiles keeps every other floor.
				for (int i = 0; i < TileMap.tiles[stageIndex].length; i++) {
					for (int j = 0; j < TileMap.tiles[stageIndex][0].length; j++) {
						currentMap[i][j] = TileMap.tiles[stageIndex][i][j];
						currentTile = currentMap[i][j];
					}
				}

				// Entry cells depend on direction and keyFound; floor 0 creates a fresh hero at
				// (5,10) and opens the banner dialog.
				if (stageLoaded == false) {
					switch (stageIndex) {
					case 0:
						hero = new PlayerController(5, 10, TILE_SIZE, TILE_SIZE, this);
						showCenterDialog(TITLE_BANNER_TEXT);
						statusFlags[3] = true;
						break;
					case 1:
						if (goingUp) {
							hero.placeAt(5, 10);
							if (statusFlags[5] == false) {
								statusFlags[5] = true;
								showDialogAt(TOWER_INTRO_TEXT, 4, 9);
							}
						} else {
							hero.placeAt(1, 10);
						}
						break;
					case 2:
						if (goingUp) {
							hero.placeAt(0, 9);
						} else {
							hero.placeAt(9, 0);
						}
						break;
					case 3:
						if (goingUp) {
							hero.placeAt(10, 1);
							if (statusFlags[7] == false) {
								statusFlags[7] = true;
								showDialogAt(MONSTER_SWARM_TEXT, 7, 5);
							}
						} else {
							hero.placeAt(4, 5);
						}
						break;
					case 4:
						if (goingUp) {
							hero.placeAt(5, 6);
						} else {
							hero.placeAt(9, 0);
						}
						break;
					case 5:
						if (goingUp) {
							hero.placeAt(10, 1);
						} else if (keyFound == 1) {
							keyFound = 0;
							hero.placeAt(0, 1);
						} else {
							hero.placeAt(0, 9);
						}
						break;
					case 6:
						if (goingUp) {
							if (keyFound == 1) {
								keyFound = 0;
								hero.placeAt(0, 1);
							} else {
								hero.placeAt(1, 8);
							}
						} else {
							hero.placeAt(10, 9);
						}
						break;
					case 7:
						if (goingUp) {
							hero.placeAt(10, 9);
						} else {
							hero.placeAt(5, 9);
						}
						break;
					case 8:
						if (goingUp) {
							hero.placeAt(5, 9);
						} else {
							hero.placeAt(5, 1);
						}
						break;
					case 9:
						if (goingUp) {
							hero.placeAt(5, 1);
						} else {
							hero.placeAt(6, 10);
						}
						break;
					case 10:
						if (goingUp) {
							hero.placeAt(5, 9);
						} else {
							hero.placeAt(1, 0);
						}
						break;
					case 11:
						if (goingUp) {
							hero.placeAt(0, 1);
						} else if (keyFound == 1) {
							keyFound = 0;
							hero.placeAt(6, 5);
						} else {
							hero.placeAt(9, 10);
						}
						break;
					case 12:
						if (goingUp) {
							if (keyFound == 1) {
								keyFound = 0;
								hero.placeAt(5, 4);
							} else {
								hero.placeAt(9, 10);
							}
						}
						break;
					}
				}
				// stageLoaded is used up here, so later floor changes store and place as usual.
				stageLoaded = false;
				soundPlayer.play(1);
				// No break: play setup continues straight into the STATE_PLAYING branch.
				gameState = STATE_PLAYING;
				// 接著執行遊戲中的處理

			case STATE_PLAYING:
				System.out.println("STAGE_PLAYING");
				this.flush();
				setMenuEnabled(true);
				// Play ticks every 200 ms.
				resetTimer();
				timer.schedule(new StateTicker(this), 0, 200);
				break;

			case STATE_STAGE_OVER:// 結束畫面
				System.out.println("STAGE_OVER");
				// hero is null from here until a new game or load creates another.
				hero = null;
				setMenuItems();
				break;

			case STATE_ALL_WIN:
				System.out.println("STAGE_ALLWIN");
				break;

			case STATE_LOADING: {
				System.out.println("STAGE_LOADING");
				try {
					// Loads the five sheets with splash progress 0 to 100 between them; an
					// IOException skips the remaining images but still goes on to the snapshot.
					drawSplash(0);
					soundPlayer.play(0);
					images[7] = Image.createImage("/png/wall.png");
					drawSplash(20);
					images[8] = Image.createImage("/png/martin.png");
					drawSplash(40);
					images[9] = Image.createImage("/png/monster.png");
					drawSplash(60);
					images[10] = Image.createImage("/png/frame.png");
					drawSplash(80);
					images[11] = Image.createImage("/png/num_s.png");
					drawSplash(100);
				} catch (IOException e) {
					System.out.println(e);
				}
			 
				
				// Sized from TileMap.tiles so the snapshot always has the same shape newGame
				// copies back.
				initialMap = new byte[TileMap.tiles.length][TileMap.tiles[0].length][TileMap.tiles[0][0].length];
				for (int i = 0; i < initialMap.length; i++) {
					for (int j = 0; j < initialMap[i].length; j++) {
						for (int k = 0; k < initialMap[i][j].length; k++) {
							initialMap[i][j][k] = TileMap.tiles[i][j][k];
						}
					}
				}

				// 改為資源讀取完畢狀態
				if (timer != null){ 
					timer.cancel();
				}
				// STATE_STAGE_PREP then builds the hero icon from the now loaded hero sheet and
				// shows the menu.
				gameState=STATE_STAGE_PREP;
				startThread();
				
			}
				break;
			case STATE_INFO:
				System.out.println("STAGE_INFO");
				this.flush();
				break;
			case STATE_INFO_2:
				System.out.println("STAGE_INFO_2");
				this.flush();
				break;

			case STATE_STAGE_PREP:
				buildHeroIcon();
				setMenuItems();
				setMenuEnabled(true);
				showMenu();
				break;

			default:
				this.flush();
			}
		} catch (Exception ex) {
			System.out.println("thread err " + ex);
		}
	}

	public void resetTimer() {
		// A cancelled Timer cannot schedule again, so a new one is made; every caller schedules on
		// it right after.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		System.gc(); // 呼叫系統回收資源
		timer = new Timer();
	}

	// ========================= 計時 =========================
	public void onTimerTick() {
		// Counts 100 ms steps; in the title state it drops images 2 to 6 and switches to loading
		// on the first tick.
		elapsedTicks = (int) (System.currentTimeMillis() - startTime) / 100;
		if (gameState == STATE_TITLE) {
			elapsedTicks = 40;
			for (int i = 2; i < 7; i++) {
				images[i] = null;
			}
			gameState = STATE_LOADING;
			this.startThread();
			return;
		}

		
	}

	public void animateMap() {
		// A hero cell outside 101..114 is reset to 104, then set to its group start plus
		// (time/200)%3: for 104 the start is 101 + (3/3)*3 = 104, giving 104, 105 or 106.
		if (!floorChanging && !battleActive) {
			if (currentMap[hero.position.x][hero.position.y] < 101
					|| currentMap[hero.position.x][hero.position.y] > 114) {
				currentMap[hero.position.x][hero.position.y] = 104;
			}
			if (!dialogOpen) {
				currentMap[hero.position.x][hero.position.y] = (byte) (101 + (currentMap[hero.position.x][hero.position.y] - 101) / 3 * 3
						+ (System.currentTimeMillis() / 200) % 3);
			}
		}
		this.flush();
	}

	// ========================= 顯示畫面 =========================
	public void showInfo() {
		System.out.println("show_info()");
		this.flush();
	}


	/**
	 * Loads the stats of monster code id at cell (x, y) from a fixed table of level, attack,
	 * defense, HP, gold and experience; only with startBattle true does it play battle music and
	 * start the fight.
	 */
	public void setMonster(int id, int x, int y, boolean startBattle) {
		if (startBattle) {
			soundPlayer.play(2);
		}
		// Codes missing from the table get level 1, attack 1, defense 1, HP 9999, gold 1 and
		// experience 1.
		int[] st = { 1, 1, 1, 9999, 1, 1 };

		switch (id) {
		case 31:
			st = new int[] { 1, 20, 5, 50, 2, 2 };
			break;
		case 33:
			st = new int[] { 5, 40, 20, 100, 5, 6 };
			break;
		case 35:
			st = new int[] { 11, 210, 110, 200, 10, 15 };
			break;
		case 37:
			st = new int[] { 3, 60, 5, 60, 6, 4 };
			break;
		case 39:
			st = new int[] { 6, 100, 20, 115, 12, 8 };
			break;
		case 43:
			st = new int[] { 12, 200, 100, 250, 20, 20 };
			break;
		case 45:
			st = new int[] { 15, 300, 170, 380, 45, 45 };
			break;
		case 47:
			st = new int[] { 10, 100, 50, 250, 20, 20 };
			break;
		case 49:
			st = new int[] { 10, 280, 150, 320, 20, 40 };
			break;
		case 55:
			st = new int[] { 2, 20, 10, 80, 3, 2 };
			break;
		case 57:
			st = new int[] { 6, 60, 20, 160, 10, 10 };
			break;
		case 61:
			st = new int[] { 20, 350, 200, 530, 50, 50 };
			break;
		case 65:
			st = new int[] { 20, 250, 100, 500, 40, 40 };
			break;
		case 71:
			st = new int[] { 30, 400, 230, 1000, 60, 60 };
			break;
		case 73:
			st = new int[] { 4, 60, 15, 120, 8, 6 };
			break;
		case 75:
			st = new int[] { 12, 250, 100, 300, 30, 25 };
			break;
		case 79:
			st = new int[] { 7, 150, 60, 200, 15, 10 };
			break;
		case 81:
			st = new int[] { 15, 300, 180, 350, 40, 40 };
			break;
		case 85:
			st = new int[] { 8, 200, 50, 150, 10, 15 };
			break;
		case 91:
			st = new int[] { 12, 100, 150, 300, 20, 20 };
			break;
		}
		monsterId = id;
		monsterName = "怪物";
		monsterLevel = st[0];
		monsterAttack = st[1];
		monsterDefense = st[2];
		monsterHp = st[3];
		monsterGold = st[4];
		monsterExp = st[5];
		monsterX = x;
		monsterY = y;
		if (startBattle) {
			battleActive = true;
		}
	}

	void clearTileCache() {
		System.out.println("clean_screen()");
		// A zero in tileCache differs from any nonzero tile code, so the next map render repaints
		// every cell.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				tileCache[i][j] = 0;
			}
		}
	}

	public void upFloor() {
		System.out.println("up_floor()");
		// Only starts the floor banner; the new floor loads when render's banner passes 5 frames
		// and calls enterFloor.
		if (stageIndex < TileMap.tiles.length - 1) {
			goingUp = true;
			transitionFrame = 0;
			floorChanging = true;
			stageIndex++;
		}
	}

	// ========================= 樓層系統 =========================
	public void downFloor() {
		System.out.println("down_floor()");
		// Floor 0 is the lowest, so this does nothing there.
		if (stageIndex > 0) {
			goingUp = false;
			transitionFrame = 0;
			floorChanging = true;
			stageIndex--;
		}
	}

	public void enterFloor() {
		System.out.println("floor()");
		// Entry dialogs in STAGE_START can turn hero.canAct off again after this.
		gameState = STATE_STAGE_START;
		startThread();
		hero.canAct = true;
	}

	public void showMessage(String s) {
		// Hero input stays off until render closes the toast.
		hero.canAct = false;
		messageText = s;
		messageFrame = 0;
		messageShowing = true;
	}

	public void showDialogAt(String txt, int tx, int ty) {
		hero.canAct = false;
		dialogText = txt;
		// Puts the 96x32 bubble near cell (tx, ty) in screen pixels: cells in view columns 0 to 2
		// start it at x 0. For (5,6) with mapX and mapY 0: 6 > 4 gives x (5-4)*16 = 16, and y
		// (6-2)*16 = 64; cells in the top two rows put it one row below instead.
		if (tx - mapX + 1 > 4) {
			dialogX = (tx - mapX - 4) * 16;
		} else if (tx - mapX + 1 == 4 || tx - mapX + 1 == 3 || tx - mapX + 1 == 2) {
			dialogX = 0;
		} else {
			dialogX = (tx - mapX + 1) * 16;
		}
		if (ty - mapY - 2 < 0) {
			dialogY = (ty - mapY + 1) * 16;
		} else {
			dialogY = (ty - mapY - 2) * 16;
		}
		dialogScroll = 0;
		dialogOpen = true;
	}

	public void showCenterDialog(String txt) {
		hero.canAct = false;
		dialogText = txt;
		// Centred horizontally at DIALOG_TOP, 40 pixels down; used for the floor-0 opening banner.
		dialogX = ((getWidth() - 96) / 2);
		dialogY = DIALOG_TOP;
		dialogScroll = 0;
		dialogOpen = true;
		System.out.println("dialog_x: " + dialogX + " dialog_y: " + dialogY);
	}

	// ========================= 英雄圖標 =========================
	public void buildHeroIcon() {
		Graphics ig = heroIcon.getGraphics();
		ig.setClip(0, 0, 32, 32);
		ig.setColor(0);
		ig.fillRect(0, 0, 32, 32);
		// Doubles a 16x16 cell to 32x32 pixel by pixel: destination (i, j) shows source (16 + i/2,
		// j/2) of the hero sheet, which is sheet column 1.
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				ig.setClip(i, j, 1, 1);
				ig.drawImage(images[8], i - 16 - i / 2, j - j / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// ========================= 選單系統 =========================
	void activateSprite() {
		System.out.println("sprit");
		// Each opener locks the hero and puts the cursor on the first entry.
		hero.canAct = false;
		menuSelection = 1;
		spriteMenuOpen = true;
	}

	void activateSales() {
		System.out.println("sales");
		hero.canAct = false;
		menuSelection = 1;
		salesMenuOpen = true;
	}

	void activateGod() {
		System.out.println("god");
		hero.canAct = false;
		menuSelection = 1;
		godMenuOpen = true;
	}

	// ========================= 結局 =========================
	void showPicture() {
		System.out.println("showgirl");
		// Floors 4 and 8 have their own picture and any other floor uses the third; if loading
		// fails, slot 12 stays null and render draws no picture.
		try {
			if (stageIndex == 4) {
				images[12] = Image.createImage("/pic1/01.png");
			} else if (stageIndex == 8) {
				images[12] = Image.createImage("/pic1/02.png");
			} else {
				images[12] = Image.createImage("/pic1/03.png");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		hero.canAct = false;
		pictureFrame = 0;
		pictureOpen = true;
		soundPlayer.play(6);
	}

	// ========================= 遊戲結束 =========================
	void gameEnd() {
		System.out.println("gameend");
		// Final stats are copied before the STAGE_OVER setup in onLoaded sets hero to null.
		finalAttack = hero.attack;
		finalDefense = hero.defense;
		finalHp = hero.health;
		finalGold = hero.gold;
		finalExp = hero.experience;
		finalTime = (int) (System.currentTimeMillis() - gameStartTime) / 1000 + savedPlayTime;
		endingVisible = true;
		endScrollY = 0;
		soundPlayer.play(7);
		gameState = STATE_STAGE_OVER;
		this.startThread();
	}

	// ========================= 繪製數字 =========================
	void drawNumber(Graphics g, int val, int x, int y, int digits) {
		// Draws val as exactly digits characters from a 6x8 digit strip, highest first, with
		// negatives shown as zeros; 305 in 4 digits draws 0, 3, 0, 5.
		if (val < 0)
			val = 0;
		for (int i = 0; i < digits; i++) {
			g.setClip(x + i * 6, y, 6, 8);
			g.drawImage(images[11], x + i * 6 - (val / power(10, digits - i - 1) % 10) * 6, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	// ========================= 次方運算 =========================
	int power(int base, int exp) {
		// Repeated multiplication; an exponent of 0 returns 1, and a negative one also yields 1
		// because the loop never runs.
		int result = 1;
		if (exp == 0) {
			return 1;
		}
		for (int i = 0; i < exp; i++) {
			result *= base;
		}
		return result;
	}

	// ========================= 新遊戲 =========================
	void newGame() {
		System.out.println("do_new");
		if (timer != null) {
			timer.cancel();
		}
		// With goingUp false and stageIndex 0, the next STAGE_START neither stores a floor nor
		// keeps an old position.
		goingUp = false;
		stageIndex = 0;
		keyFound = 0;
		currentTile = 0;
		mapY = mapX = 0;
		stageLoaded = false;
		for (int i = 0; i < 30; i++) {
			statusFlags[i] = false;
		}

		// Restores every floor from initialMap, so loading must already have run; before that
		// initialMap is null.
		for (int i = 0; i < initialMap.length; i++) {
			for (int j = 0; j < initialMap[i].length; j++) {
				for (int k = 0; k < initialMap[i][j].length; k++) {
					TileMap.tiles[i][j][k] = initialMap[i][j][k];
				}
			}
		}

		// From game-over this only rebuilds and shows the menu; otherwise floor 0 starts at once.
		if (gameState == STATE_STAGE_OVER) {
			setMenuItems();
			setMenuEnabled(true);
			showMenu();
		} else {
			gameState = STATE_STAGE_START;
			startThread();
			getDisplay().setCurrent(this);
		}
	}
	// ========================= 公主圖片 =========================
	void showGirlSequence() {
		System.out.println("show_girl");
		try {
			// Indices 0 to 2 load the matching picture; index 3 ends the gallery through newGame
			// from the game-over state. girlIndex still advances when loading throws.
			if (girlIndex == 0) {
				images[12] = Image.createImage("/pic1/01.png");
				this.flush();
				getDisplay().setCurrent(this);
			} else if (girlIndex == 1) {
				images[12] = Image.createImage("/pic1/02.png");
				this.flush();
			} else if (girlIndex == 2) {
				images[12] = Image.createImage("/pic1/03.png");
				this.flush();
			} else {
				images[12] = null;
				if (timer != null) {
					timer.cancel();
				}
				gameState = STATE_STAGE_OVER;
				newGame();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		girlIndex++;
	}

	// ========================= 主角死亡 =========================
	void onHeroDead() {
		System.out.println("martin_dead");
		// Reuses the floor-change banner with heroDead set, so render shows the game-over text and
		// ends the run after 20 frames.
		heroDead = true;
		hero.canAct = false;
		transitionFrame = 0;
		floorChanging = true;
	}

	// ========================= 上傳資料 =========================
	void uploadScore() {
		System.out.println("up_data");
		String address = "https://www.acme-mobile.example/score/uploadmt.score";
		String strName = nameBox.getString();
		String strMobile = phoneBox.getString();
		// Each final stat passes through CodeEncoder with the same first argument before sending.
		String strAttack = CodeEncoder.encode("ff", finalAttack);
		String strDefense = CodeEncoder.encode("ff", finalDefense);
		String strHp = CodeEncoder.encode("ff", finalHp);
		String strMoney = CodeEncoder.encode("ff", finalGold);
		String strExp = CodeEncoder.encode("ff", finalExp);
		String strTime = CodeEncoder.encode("ff", finalTime);
		HttpConnection conn = null;
		DataOutputStream os = null;
		try {
			conn = (HttpConnection) Connector.open(address, Connector.READ_WRITE);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Connection", "Keep-Alive");
			os = conn.openDataOutputStream();
			// The body is one writeUTF string of eight '&'-joined fields, six encoded stats then
			// the name and phone as typed; writeUTF puts a two-byte length in front.
			os.writeUTF(strAttack + "&" + strDefense + "&" + strHp + "&" + strMoney + "&"
					+ strExp + "&" + strTime + "&" + strName + "&" + strMobile);
			os.flush();
			os.close();
		} catch (Exception e) {
			// A network failure is only logged; the run resets through newGame either way.
			System.out.println("conn err 2: " + e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception ex) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				System.out.println("conn err 3: " + e);
			}
		}
		newGame();
	}

	public void commandAction(Command c, Displayable d) {
		System.out.println("commandAction: " + c);
		// OK on the name box moves on to the phone box; Send starts the upload wait in STAGE_OVER
		// with a 1500 ms StateTicker.
		String l = c.getLabel();
		if (l.equals(OK_TEXT)) {
			getDisplay().setCurrent(phoneBox);
			phoneBox.setCommandListener(this);
		} else if (l.equals(SEND_TEXT)) {
			startTime = System.currentTimeMillis();
			endingVisible = false;
			uploading = true;
			gameState = STATE_STAGE_OVER;
			getDisplay().setCurrent(this);
			this.flush();
			resetTimer();
			timer.schedule(new StateTicker(this), 1, 1500);
		} else if (l.equals(PAUSE_TEXT)) {
			if (hero != null) {
				hero.canAct = false;
			}
		} else if (l.equals(RESUME_TEXT)) {
			clearTileCache();
			if (hero != null) {
				hero.canAct = true;
			}
		}
		// During play the base class gets commands only when no overlay is open; in every other
		// state it always gets them.
		if (gameState == STATE_PLAYING) {
			if (!salesMenuOpen && !godMenuOpen && !spriteMenuOpen && !dialogOpen && !messageShowing
					&& !pictureOpen) {
				super.commandAction(c, d);
			}
		} else {
			super.commandAction(c, d);
		}
	}

}
