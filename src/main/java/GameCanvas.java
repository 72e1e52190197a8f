/*
 * Runs the whole game on one full-screen MIDP canvas at a fixed 240×320 size. It covers a splash
 * and sound question, a loading bar, the main menu, the character and level selection, and a
 * tile-map battle screen, with an SMS purchase dialog and a pause screen drawn over any of them.
 * The `screen` byte picks what paint draws, and `transition` with `nextScreen` drives the wipe and
 * loading overlays between screens. Key callbacks only raise flags, which the update methods read
 * and resetKeys clears. Level state sits in the static int grid tileMap, whose bit fields are read
 * with extractBits and shared with PlayerActor and FlameSpreader. Progress, unlocks and item
 * counts are kept in one RMS record by loadData and saveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {

	boolean running = true;

	boolean debugMode = false;

	/**
	 * Number of the next registration SMS. handleShop shows it in the sending message for purchase
	 * type 0, raises it to 2 after the first confirmed message, and startPurchase switches to the
	 * second-message text once it is 2. It is stored in the save record.
	 */
	int smsSentCount = 1;

	int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	boolean busy = false;

	String smsCodeA = "45";

	String smsCodeB = "016";

	String smsCodeC = "Z600";

	String[] smsParts = new String[2];

	String smsAddress = null;

	String smsText = null;

	String smsResult = null;

	String smsPort = null;

	String purchaseTitle = null;

	String smsNumber = null;

	String smsSender = null;

	String lastResponse = null;

	/**
	 * Values for the screen byte. paint draws -1 (splash and sound question), 0 (loading), 1
	 * (menu), 2 (selection) and 3 (game); updateMenuInput stores stateExit (99) when the exit item
	 * is chosen.
	 */
	public static final byte stateTitleId = 0;

	public static final byte stateMenuId = 1;

	public static final byte stateGameId = 2;

	public static final byte stateDialogId = 3;

	public static final byte stateHelpId = 4;

	public static final byte stateExit = 99;

	public static final byte stateShop = 5;

	public static final byte stateQuit = 6;

	public static final byte noState = -99;

	/**
	 * Marks an empty slot. backIndex -1 means no partner, and the selection screen draws no marker
	 * for a -1 cursor.
	 */
	public static final byte noValue = -1;

	private Display display;

	/**
	 * Current screen, starting at -1. updateScreenImages reads it to release the image group of
	 * the screen being left.
	 */
	byte screen;

	/**
	 * Screen to switch to once a transition started by setting transition to 3 has finished.
	 * noState means none is pending.
	 */
	byte nextScreen;

	int screenWidth;

	int screenHeight;

	boolean visible;

	boolean paused;

	boolean firstRun = true;

	/**
	 * Overlay phase. 3 draws closing bars over an uncleared screen, 2 shows the loading bar, and 1
	 * draws opening bars over the freshly painted screen. 0 draws no overlay at all.
	 */
	byte transition;

	/**
	 * Progress of the current overlay. With style 0 each of the 30 stripes, 8 px apart, is
	 * transitionStep px wide, so a value of 8 covers the screen. The loading bar shows
	 * transitionStep/2 pieces, up to 11.
	 */
	int transitionStep;

	byte transitionStyle;

	/**
	 * Wrapped lines written by wrapText, at most 50 of them. clearText resets every slot to "" so
	 * that appending never starts from null.
	 */
	String[] textLines = new String[50];

	String currentLine = null;

	String text = "";

	String savedText = "";

	/**
	 * Index of the last wrapped line, not a line count. A single line gives 0.
	 */
	int lastLineIndex = 0;

	/**
	 * Page of textLines being shown. Page p covers lines p*linesPerPage up to
	 * (p+1)*linesPerPage-1.
	 */
	int pageIndex = 0;

	int linesPerPage = 8;

	/**
	 * Passed as the wrap width (165 px) for shop and purchase texts, not as a position. dialogY
	 * (180) is likewise the wrap width for menu texts.
	 */
	int dialogX = 165;

	int dialogY = 180;

	/**
	 * Used as the lines-per-page argument of wrapText for dialog and pause texts.
	 * dialogLineSpacing (8) plays the same role for menu texts.
	 */
	int dialogFontSize = 6;

	int dialogLineSpacing = 8;

	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	int fontHeight = font.getHeight();

	/**
	 * Width of one full-width CJK glyph. wrapText rounds wrap widths down to a multiple of it, and
	 * the sound question places its right label with it.
	 */
	int charWidth = font.stringWidth("国");

	/**
	 * Help page text, wrapped by menu item 1 and by the in-game help entry. Each '\n' forces a new
	 * line in wrapText.
	 */
	String helpText = "炮炮堂-流星雨正版是一款结合休闲益智和竞技的手机游戏，在游戏中有5位可爱的人物供玩家选择，每个人物的能力特长不一，各有特点，还有超强超人可以选择哦！玩家也可以选择一名队友与自己协同作战，而且战友可以相互救助哦。游戏的地图分为三种模式，每个模式下各有7或8个小关卡，关卡中除了有敌对人物会向你施放炸弹以外，还需要躲避兰姑和校长的攻击，而且兰姑和校长的攻击是一击致命的，玩家一定要消灭完所有关卡中的敌对人物才可以获得胜利。\n<上方向键或2键>向上移动主角\n<下方向键或8键>向下移动主角\n<左方向键或4键>向左移动主角\n<右方向键或6键>向右移动主角\n<OK键或5键>施放炸弹\n<1键>使用道具“冰原神水”解除烧焦状态\n<3键>使用道具“定时炸弹”施放一颗定时炸弹，再次使用该道具引爆炸弹\n<左软键>游戏中呼出菜单\n<右软键>道具商城";

	String pauseText = "游戏暂停中，按返回继续游戏";

	String creditsText = "\n星河代理\n云帆开发";

	String introText = "宿命第一章《宿命传说-封印之戒》围绕少年迪莫探寻父亲失踪之谜展开，继而在宿命的指引下一步步踏上艰险的封魔之路。旅程中，迪莫结识了孤女安雅，悄然播下爱的种子。两人携手纵横四大海域，搜寻线索，修炼转职……封魔路越走越远，离真相就一定越来越近吗？如果你还没有体验过《宿命传说-封印之戒》，还等什么，马上免费下载，领教RPG史上最惊心动魄的人魔大战吧！（免费下载，不含通信费！）";

	String aboutText = "封魔不归路，悲喜一线间。游戏开发商：\n云帆宿命系列RPG续作降临，续写拯救挚爱的华美篇章！承袭前作精彩，新篇品质更赞！感人至深的跌宕剧情，丰富有趣的支线任务，更有极具挑战性的BOSS战和超丰厚的游戏奖励，带给你前所未有的爽快感！马上免费下载，跟随女神召唤，冲破宿命枷锁，用爱唤醒沉睡的恋人吧！（免费下载，不含通信费！）";

	/**
	 * One-shot press flags (keyUp, keyOk and the others) are set to 1 by keyPressed and cleared by
	 * resetKeys. The keyHeld* flags stay set until keyReleased, so continuous movement can read
	 * them.
	 */
	int keyAny;

	int keyHeldLeft;

	int keyHeldRight;

	int keyHeldUp;

	int keyHeldDown;

	int keyHeldOk;

	int keyHeldLeftSoft;

	int keyHeldSoft;

	int keyCounter;

	int keyHeldExtra2;

	int keyHeldExtra;

	int keyHeldOk2;

	int keyHeldFire;

	int keyUp;

	int keyDown;

	int keyLeft;

	int keyRight;

	int keyOk;

	int keyLeftSoft;

	int keySoft;

	int keyNum0;

	int keyNum5;

	int keyNum1;

	int keyNum3;

	int keyStar;

	int keyPound;

	SoundPlayer sceneCtl;

	static final byte dirLeft = 0;

	static final byte dirRight = 3;

	static final byte dirDown = 5;

	static final byte dirUp = 2;

	static final byte dirNone = 1;

	/**
	 * Sub-page of the menu screen: title strip, help text, credits text, sound settings or the
	 * product page. It is compared against the int state constants further down.
	 */
	byte mainState;

	/**
	 * Title-menu entry, also the frame index into wordImage. Left and right cycle it over 0 to 6
	 * while stepping past 5.
	 */
	byte menuItem;

	Image loadingImage;

	Image loadingImage1;

	Image loadingImage2;

	Image logoImage;

	Image logoImage2;

	Image imageBuffer;

	Image splashImage;

	Image wordImage;

	Image wordImage3;

	Image arrowIcon;

	Image arrowImage;

	Image productImage;

	Image productImage2;

	Image startLogo;

	Image soundIcon;

	Image shadowImage;

	Image buttonImage;

	Image numberFont;

	Image frameImage;

	Image panelImage;

	Image kuangImage;

	Image loseImage;

	/**
	 * Tick counter that paint and paintLogo use to stage the splash logos and the loading-bar
	 * build-up. Nothing in this class advances it.
	 */
	int introTimer;

	/**
	 * Y position of the title menu bar. It slides from screenHeight to 274 through moveTowards,
	 * and the side arrows only appear once it reaches 274.
	 */
	int menuY;

	/**
	 * Velocity shared by every moveTowards animation. Menu input waits until it is 0, and it is
	 * reset to 50 before each new banner piece moves.
	 */
	int cameraTimer;

	int menuArrowX;

	/**
	 * Last scroll direction: 1 after scrolling down, 2 after scrolling up or after new text.
	 * Arrows are drawn with frames scrollFrame/2 and 2+scrollFrame%2, so 2 gives frames 1 and 2,
	 * and 1 gives frames 0 and 3.
	 */
	int scrollFrame;

	/**
	 * Which arrow shows as pressed: 0 idle, 2 or -2 for left or right on horizontal arrows, 3 or 2
	 * for up or down on vertical arrows. It is reset to 0 at the start of most update passes.
	 */
	int arrowDir;

	/**
	 * Confirmed sound setting, stored statically. introSeen holds the pending choice shown on the
	 * sound page: OK copies it here, and right soft copies this value back into introSeen.
	 */
	static boolean soundState;

	boolean introSeen;

	/**
	 * Which of the two product pages (0 or 1) the product screen shows. Left and right flip it and
	 * rewrap the matching text.
	 */
	int menuSelect = 0;

	/**
	 * Fill colour and edge colour used by drawFrame. frameColorsAlt draws the highlighted variant.
	 */
	static final int[] frameColors = {0x6bbb, 0x98d7ff};

	static final int[] frameColorsAlt = {0xff6e00, 0xff6e00};

	/**
	 * Level ids in play order. The tens digit (1 to 3) picks the music, preview picture and world
	 * label, and the ones digit is the stage label. Each id also names its map resource, so index
	 * 2 loads "/31.map". The 23 entries match the limit of 22 used for levelIndex and
	 * unlockedLevel.
	 */
	static final byte[] levelIds =
			{11, 21, 31, 12, 22, 32, 13, 23, 33, 14, 24, 34, 15, 25, 35, 16, 26, 36, 17, 27, 37, 18, 38};

	Image[] heroImages;

	Image[][] npcImages;

	Image[] grayNpcImages;

	Image bossImage;

	Image grayPirateImage;

	Image grayRandowImage;

	Image nameWordImage;

	Image wordImage2;

	Image wordImage4;

	Image wordImage5;

	Image vipImage;

	Image randowImage;

	Image frameImage3;

	Image valueImage;

	Image pImage;

	Image woodImage;

	Image helpImage;

	Image[] helpFrames;

	/**
	 * Chosen hero cell: 0 to 3 are fixed heroes, 4 picks through randomHeroKind, and 5 uses kind
	 * 8.
	 */
	byte heroCursor;

	/**
	 * Chosen partner cell with the same coding as heroCursor. -1 means none; 4 draws a random
	 * unused kind and 5 gives kind 8.
	 */
	byte backIndex;

	byte menuCursor;

	byte heroState;

	/**
	 * 0 while the grid cursor picks the hero and 1 while it picks the partner. It also moves the
	 * white connector line drawn in paintSelection.
	 */
	byte menuCursorPane;

	/**
	 * Index into levelIds of the level to load. unlockedLevel is the highest index that can be
	 * selected and started.
	 */
	byte levelIndex;

	byte unlockedLevel;

	/**
	 * Focus on the selection screen: 0 the character grid, 1 the level preview, 2 the start
	 * button. Key 0 cycles through them.
	 */
	byte menuPage;

	/**
	 * Cycles 0 to 2. The focused frame is drawn highlighted only on 0, so it blinks once every
	 * three ticks.
	 */
	byte iconFrame;

	/**
	 * Scroll offset of the help strip along the bottom. It moves 4 px a tick and wraps to 0 once
	 * the next step would pass 413.
	 */
	int stripeOffset;

	byte wobbleFrame;

	/**
	 * Walk cycle that maps wobbleFrame 0 to 3 onto sprite columns 0, 1, 2, 1.
	 */
	static final int[] stepFrames = {0, 1, 2, 1};

	/**
	 * Values for mainState on the menu screen. stateGame (3) is also compared with screen to
	 * detect the battle screen.
	 */
	static final int stateMenu = 2;

	static final int stateGame = 3;

	static final int stateTitle = 0;

	static final int stateMode = 1;

	static final int stateDialog = 4;

	static final int stateScroll = 5;

	static final int stateHelp = 6;

	static final int stateLevel = 7;

	/**
	 * Line colours drawn inward from each edge by drawBorder, one line per entry, giving a
	 * six-pixel bevel.
	 */
	static final int[] borderColors = {0x2aaeff, 0x109ed0, 0x000c25, 0x01091c, 0x5f5a60, 0x4b464c};

	/**
	 * Camera limits for the left and top edges. They are negative, so map column 0 starts inside
	 * the 6-px frame plus the border.
	 */
	int cameraMinX;

	int cameraMinY;

	/**
	 * Size of the play area inside the border. clampCamera uses it for the far limits, and the
	 * pause and shop screens fill it.
	 */
	int viewWidth = 216;

	int viewHeight = 258;

	Image startImage;

	Image winImage;

	Image ballImage;

	Image crownImage;

	Image menuCursorImage;

	Image eyeImage;

	Image dieImage;

	Image sprayImage;

	Image cursorImage;

	Image dangerImage;

	Image leftRightImage;

	Image timeImage;

	Image propFrame1;

	Image propFrame2;

	Image propNumberImage;

	Image trappedImage;

	Image vsImage;

	Image friendImage;

	Image epicImage;

	Image headImage;

	Image pirateHead;

	Image grayHeadImage;

	Image grayPirateHead;

	Image itemWordImage;

	/**
	 * Battle sub-state: 0 start banner, 1 playing, 2 win banner, 3 lose banner, 4 pause menu, 5
	 * shop, 6 sound, 7 help.
	 */
	byte gameState;

	/**
	 * Frame counter of the banners in states 0, 2 and 3. In states 4 and 5 it serves as the menu
	 * cursor instead.
	 */
	int dialogFrame;

	/**
	 * Y positions of the banner pieces. The win banner moves four of them separately and the lose
	 * banner five.
	 */
	int[] dialogOffsets;

	int score;

	/**
	 * Ticks left in the level. paintGame shows timeLeft/10 as seconds, so 3000 shows 5:00 and 2995
	 * shows 4:59.
	 */
	int timeLeft;

	/**
	 * Per-actor timer for items flying out. Its index matches actors; the value is 0 when idle and
	 * is counted up to 3 by updateGame.
	 */
	int[] attackTimers;

	int teamSize;

	/**
	 * Opponents still in play; updateGame declares a win when it reaches 0. enemyCount is the
	 * number of map enemies, which sit at the end of actors.
	 */
	int playerCount;

	int enemyCount;

	/**
	 * Map cells stored row-major. Bits numbered from the top as in extractBits: bit 1 (0x80000000)
	 * marks a cell in an animated state, and bit 4 (0x10000000) marks a floating object. Bits 5 to
	 * 8 feed tile-10 sliding, bits 9 to 16 hold a countdown or draw offset, bits 17 to 24 the
	 * object image index and bits 25 to 32 the ground image index.
	 */
	static int[][] tileMap;

	Image[] stageImages;

	static int mapCols;

	static int mapRows;

	int tileWidth;

	int tileHeight;

	int mapPixelW;

	int mapPixelH;

	int cameraX;

	int cameraY;

	/**
	 * Up to four start points, each as (x, y). loadMapData reads them and then shuffles the first
	 * four.
	 */
	int[][] spawnPoints;

	/**
	 * All battle actors. Slot 0 is the player, then the partner if one was chosen, then computer
	 * opponents, then map enemies.
	 */
	PlayerActor[] actors;

	/**
	 * The same actor references re-sorted every tick by lowerCell, so paintGame can draw each
	 * actor right after its map row.
	 */
	PlayerActor[] actorsSorted;

	int actorCount;

	/**
	 * Saved copies of the player's lives and ammo. applyItem and applyPurchase keep them current,
	 * and saveData writes them.
	 */
	static int goldCount;

	static int vipCount;

	/**
	 * FlameSpreader objects that flushEffects updates each tick. loadLevel replaces the Vector.
	 */
	static Vector pendingEffects = new Vector();

	static int pendingEffectCount = 0;

	Random random = new Random();

	/**
	 * Bob offset 0 to 3 added to floating items. It advances once per playing tick.
	 */
	byte animFrame = 0;

	Image[] owlFrames;

	Image[] ufoImages;

	/**
	 * stageImages indexes 34 to 42 that stand for pickup items. onFlameHit places them in tiles
	 * and applyItem applies their effect.
	 */
	static final int actionBase = 34;

	static final int actionFirst = 36;

	static final int actionSecond = 35;

	static final int actionRandom = 41;

	static final int actionBoss = 40;

	static final int actionHeal = 38;

	static final int actionSpray = 37;

	static final int actionRush = 42;

	static final int actionShield = 39;

	GameLoop gameLoop;

	/**
	 * Values of menuItem on the title strip; itemMode (0) starts a game.
	 */
	static final byte itemMode = 0;

	static final byte itemDefault = 1;

	static final byte itemStart = 2;

	static final byte itemEnd = 3;

	/**
	 * Which offer the purchase dialog handles, 0 to 6. It also indexes purchaseDescriptions.
	 */
	int purchaseType;

	boolean dialogOpen;

	/**
	 * Dialog phase: 0 confirm the offer, 1 confirm the second SMS of a two-part registration, 2
	 * success, 3 failure.
	 */
	int dialogStep;

	/**
	 * Result texts indexed by dialogStep-1, so step 2 shows entry 1 and step 3 shows entry 2.
	 */
	String[] purchaseMessages =
			{"", "购买成功",
					"购买失败，按返回继续游戏"};

	String[] purchaseDescriptions =
			{
					"一次性激活游戏，还可获赠额外道具和多张地图大礼，点“确定”参与星辰互动即可实现，短信费2元/条，共2条，合计4元（不含通讯费）。客服：010-55550000。",
					"复活：继续游戏，再与敌人分高低，需支付信息费2元，需发送1条短信,2元/条(不含通信费)，是否支付？",
					"定时炸弹（10个）：随时随地，想爆就爆，点“确定”参与星辰互动即可获得10次使用机会。短信费2元/条，共1条，合计2元（不含通讯费）。客服：010-55550000。",
					"冰原神水（10瓶）：有效浇灭炸弹火焰，是自救的必备药品。点“确定”参与星辰互动即可获得10次使用机会。短信费2元/条，共1条，合计2元（不含通讯费）。客服：010-55550000。",
					"超人饼干：传说中超人星球使用的饼干，食用后将所有能力值最大化。1次/2元，需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否支付？",
					"想要拥有一位可以自动复活的强大队友与你并肩作战吗？点“确定”参与星辰互动即可实现。短信费2元/条，共1条，合计2元（不含通讯费）。客服：010-55550000。",
					"想要选择最高初始能力值和最大上限能力值的慕容云海吗？点“确定”参与星辰互动即可实现。短信费2元/条，共1条，合计2元（不含通讯费）。客服：010-55550000。"};

	/**
	 * 0 until registration (purchase type 0) succeeds, then 1. Starting from the menu after the
	 * first run and moving past a win or loss banner both require it.
	 */
	int vipRemaining;

	/**
	 * Stays true until the partner purchase (type 5) succeeds. Until then picking a partner after
	 * the first run opens that purchase. helpEnabled does the same for cell 5 through purchase
	 * type 6.
	 */
	boolean smsEnabled = true;

	boolean helpEnabled = true;

	boolean itemActivated = false;

	/**
	 * Set when the shop offer can't be taken (item count too high, or already active). The confirm
	 * soft key is then neither shown nor handled.
	 */
	boolean purchaseBlocked;

	static final String registerTitle = "游戏注册";

	static final String registerSending = "注册信息正在发送，请选择“返回”继续游戏！";

	static final String smsSendingText = "短信发送中，请稍候……";

	static final String registerFailed = "注册失败，请稍候再试！";

	static final String gameActivate = "游戏激活";

	static final String gameTitle = "超级泡泡堂";

	static final String stageTitle = "关卡激活";

	static final String pauseTitle = "游戏暂停";

	static final String pauseMessage = "游戏暂停中，按返回继续游戏！";

	static final String buyOkMessage = "购买成功！按返回继续游戏！";

	static final String buyFailMessage = "购买失败，请稍候再试！";

	static final String activateOkMessage = "激活成功！按返回继续游戏！";

	static final String activateFailMessage = "激活失败，请稍候再试！";

	static final String alreadyActive = "已激活";

	static final String enoughMessage = "您的道具已经够多了，无需购买。";

	static final String soundQuestion = "是否开启声音？";

	/**
	 * Calls initGame before starting the loop, so the saved data and the first images exist before
	 * anything reads them.
	 */
	public GameCanvas(Display d, BnbMIDlet m) {
		display = d;
		setFullScreenMode(true);

		initGame();
		gameLoop = new GameLoop(this, m);
		gameLoop.start();
	}

	/**
	 * Draws the frameWidth×frameHeight area at (sourceX, sourceY) of image at (x, y). It clips to
	 * the target rectangle and shifts the whole image so the source area falls inside the clip,
	 * then resets the clip to the full screen in untranslated coordinates.
	 */
	public void drawSubImage(Graphics g, int x, int y, int sourceX, int sourceY, int frameWidth, int frameHeight,
							 Image image) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
	}

	/**
	 * Frames are read row-major from a sheet whose column count is image width / frameWidth. With
	 * a 96-px sheet of 32-px frames, frame 5 is column 2 of row 1, so the image is drawn at x-64
	 * and y-frameHeight.
	 */
	public void drawTiledFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int frameIndex, Image image) {
		int columns = image.getWidth() / frameWidth;
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frameIndex % columns * frameWidth, y - frameIndex / columns * frameHeight,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
	}

	/**
	 * Sets the defaults, loads the save record, then loads the splash and loading images. The
	 * image arrays are created first because the release and selection code index them before they
	 * are filled.
	 */
	public void initGame() {
		screen = -1;
		nextScreen = noState;
		screenWidth = 240;
		screenHeight = 320;
		visible = true;
		paused = false;
		transition = 0;
		transitionStep = 0;
		transitionStyle = 0;
		soundState = true;
		introSeen = true;
		sceneCtl = new SoundPlayer();

		// Entries 1 to 45 are loaded. Entry 0 stays null, and 43 to 45 are the item appear frames
		// that paintTile picks as countdown+42.
		stageImages = new Image[46];
		mainState = stateTitle;
		menuItem = itemMode;
		introTimer = 0;
		menuY = screenHeight;
		menuArrowX = 0;
		scrollFrame = 0;

		heroImages = new Image[4];
		npcImages = new Image[9][4];
		grayNpcImages = new Image[4];
		helpFrames = new Image[3];

		resetSelection();
		owlFrames = new Image[4];
		ufoImages = new Image[4];

		loadData();
		loadStartImages();
		loadLoadingImages();
	}

	public void resetSelection() {
		heroCursor = 0;
		backIndex = -1;
		menuCursor = 0;
		menuCursorPane = 0;
		heroState = 0;
		menuPage = 0;
		iconFrame = 0;
		stripeOffset = 0;
		score = 0;
	}

	/**
	 * Prepares a battle for levelIndex with the hero and partner chosen earlier. It resets the
	 * camera, banners, counters and effect queue, saves progress, reads the map and actors, then
	 * builds the draw order and places the camera on the player.
	 */
	public void loadLevel() {
		tileWidth = 24;
		tileHeight = 24;
		cameraX = -12;
		cameraY = -50;
		cameraMinX = -12;
		cameraMinY = -50;

		spawnPoints = new int[4][2];
		gameState = 0;
		dialogFrame = 0;

		dialogOffsets = new int[5];
		dialogOffsets[0] = 150;//startImage OffY
		teamSize = 0;
		playerCount = 0;
		enemyCount = 0;
		actorCount = 0;
		timeLeft = 3000;
		pendingEffects = null;
		pendingEffects = new Vector();
		pendingEffectCount = 0;

		// Saves before reading the map, so the current levelIndex is stored even if the map load
		// fails.
		saveData();
		loadMapData();

		cameraTimer = 50;
		// actorCount was raised by loadMapData, so only the actors it created are copied and
		// sorted.
		actorsSorted = new PlayerActor[actorCount];

		int i = 0;
		while (i < actorsSorted.length) {
			actorsSorted[i] = actors[i];
			i++;
		}

		sortActors();
		clampCamera();
	}

	/**
	 * Replaces every pixel whose ARGB value differs from 0x00ffffff with rgb. Alpha is processed,
	 * so the top byte of rgb sets each new pixel's alpha.
	 */
	private Image tintImage(Image source, int rgb) {
		int width = source.getWidth();
		int height = source.getHeight();

		int[] pixels = new int[width * height];
		source.getRGB(pixels, 0, width, 0, 0, width, height);

		int i = 0;
		while (i < pixels.length) {
			if (pixels[i] != 0xffffff) {
				pixels[i] = rgb;
			}
			i++;
		}

		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Battle images loaded in steps. Id 1 releases the current screen's images, and 2, 6, 12 and
	 * 19 each load one group; other ids do nothing. An IOException stops the rest of that group
	 * and is only printed.
	 */
	public void loadStageImages(int id) {
		try {

			switch (id) {
				case 1:
					updateScreenImages();
					break;
				case 2:
					for (int i = 1; i < stageImages.length; i++) {
						stageImages[i] = Image.createImage(new StringBuffer().append("/pic_").append(i).append(".png").toString());
					}
					break;
				case 6:
					for (int i = 0; i < ufoImages.length; i++) {
						ufoImages[i] = Image.createImage(new StringBuffer().append("/ufo_").append(i).append(".png").toString());
					}
					frameImage = Image.createImage("/kuang2.png");
					numberFont = Image.createImage("/number.png");
					shadowImage = Image.createImage("/shadow.png");
					buttonImage = Image.createImage("/button.png");
					itemWordImage = Image.createImage("/word6.png");
					break;
				case 12:
					for (int i = 0; i < owlFrames.length; i++) {
						owlFrames[i] = Image.createImage(new StringBuffer().append("/owl_").append(i).append(".png").toString());
					}
					startImage = Image.createImage("/start.png");
					winImage = Image.createImage("/win.png");
					loseImage = Image.createImage("/lose.png");
					break;
				case 19:
					eyeImage = Image.createImage("/eye.png");
					dieImage = Image.createImage("/die.png");
					sprayImage = Image.createImage("/spray.png");
					cursorImage = Image.createImage("/cursor.png");
					dangerImage = Image.createImage("/danger.png");
					leftRightImage = Image.createImage("/leftright.png");
					timeImage = Image.createImage("/time.png");
					propFrame1 = Image.createImage("/propframe1.png");
					propFrame2 = Image.createImage("/propframe2.png");
					propNumberImage = Image.createImage("/propnumber.png");
					trappedImage = Image.createImage("/funny.png");
					vsImage = Image.createImage("/vs.png");
					friendImage = Image.createImage("/friend.png");
					epicImage = Image.createImage("/super.png");
					headImage = Image.createImage("/head.png");
					pirateHead = Image.createImage("/piratehead.png");
					grayHeadImage = Image.createImage("/grayhead.png");
					grayPirateHead = Image.createImage("/graypiratehead.png");
					break;
				default:
					break;
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A failed load leaves the logo fields null and is silently ignored.
	 */
	private void loadStartImages() {
		try {
			logoImage = Image.createImage("/hunantv.png");
			logoImage2 = Image.createImage("/simlife_logo.png");
		} catch (Exception e) {
		}
	}

	private void loadLoadingImages() {
		try {
			loadingImage = Image.createImage("/loading.png");
			loadingImage1 = Image.createImage("/loading1.png");
			loadingImage2 = Image.createImage("/loading2.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Menu images loaded in steps with the same id scheme as loadStageImages: 1 releases, and 2,
	 * 6, 12 and 18 each load a group.
	 */
	public void loadMenuImages(int id) {
		try {

			switch (id) {
				case 1:
					updateScreenImages();
					break;
				case 2:
					startLogo = Image.createImage("/logo.png");
					break;
				case 6:
					panelImage = Image.createImage("/kuang1.png");
					kuangImage = Image.createImage("/kuang.png");
					soundIcon = Image.createImage("/sound.png");
					break;
				case 12:
					wordImage = Image.createImage("/word.png");
					wordImage3 = Image.createImage("/word3.png");
					break;
				case 18:
					arrowIcon = Image.createImage("/arrow1.png");
					arrowImage = Image.createImage("/arrow2.png");
					productImage = Image.createImage("/products.png");
					productImage2 = Image.createImage("/products2.png");
					break;
				default:
					break;
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Selection-screen images loaded in steps with the same id scheme. Hero sheets are named from
	 * the index, so index 2 loads "/npc_202.png".
	 */
	public void loadSelectionImages(int id) {
		try {

			switch (id) {
				case 1:
					updateScreenImages();
					break;
				case 2:
					for (int i = 0; i < heroImages.length; i++) {
						heroImages[i] = Image.createImage(new StringBuffer()
								.append("/npc_").append(i).append(0).append("2.png")
								.toString());
					}
					bossImage = Image.createImage("/npc_802.png");
					break;
				case 6:
					for (int i = 0; i < helpFrames.length; i++) {
						helpFrames[i] = Image.createImage(new StringBuffer().append("/cut").append(i).append(".png").toString());
					}
					for (int i = 0; i < grayNpcImages.length; i++) {
						grayNpcImages[i] = Image.createImage(new StringBuffer().append("/gray").append(i).append(".png").toString());
					}
					grayPirateImage = Image.createImage("/graypirate.png");
					grayRandowImage = Image.createImage("/grayrandow.png");
					break;
				case 12:
					nameWordImage = Image.createImage("/word1.png");
					wordImage2 = Image.createImage("/word2.png");
					wordImage3 = Image.createImage("/word3.png");
					wordImage4 = Image.createImage("/word4.png");
					wordImage5 = Image.createImage("/word5.png");
					shadowImage = Image.createImage("/shadow.png");
					break;
				case 18:
					vipImage = Image.createImage("/vip.png");
					randowImage = Image.createImage("/randow.png");
					frameImage = Image.createImage("/kuang2.png");
					frameImage3 = Image.createImage("/kuang3.png");
					arrowIcon = Image.createImage("/arrow1.png");
					valueImage = Image.createImage("/value.png");
					pImage = Image.createImage("/p.png");
					woodImage = Image.createImage("/wood.png");
					helpImage = Image.createImage("/help.png");
					friendImage = Image.createImage("/friend.png");
					pirateHead = Image.createImage("/piratehead.png");
					break;
				default:
					break;
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases the images of the screen being left. It is meant to run before screen takes its new
	 * value, since it switches on the current one.
	 */
	public void updateScreenImages() {
		switch (screen) {
			case 0:
				releaseTitleImages();
				break;
			case 1:
				releaseMenuImages();
				break;
			case 2:
				releaseSelectionImages();
				break;
			case 3:
				releaseStageImages();
				break;
			default:
				break;
		}
	}

	public void releaseTitleImages() {
	}

	public void releaseStartImages() {
		splashImage = null;
		logoImage = null;
		logoImage2 = null;
	}

	/**
	 * One loop over the 46 stage slots also clears the shorter ufo and owl arrays by checking the
	 * index against their lengths.
	 */
	public void releaseStageImages() {
		for (int i = 0; i < stageImages.length; i++) {
			if (i < ufoImages.length) {
				ufoImages[i] = null;
			}
			if (i < owlFrames.length) {
				owlFrames[i] = null;
			}
			stageImages[i] = null;
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 4; j++) {
				npcImages[i][j] = null;
			}
		}
		numberFont = null;
		shadowImage = null;
		buttonImage = null;
		itemWordImage = null;

		eyeImage = null;
		dieImage = null;
		sprayImage = null;
		cursorImage = null;
		dangerImage = null;
		leftRightImage = null;
		timeImage = null;
		propFrame1 = null;
		propFrame2 = null;
		propNumberImage = null;
		trappedImage = null;
		vsImage = null;
		headImage = null;
		pirateHead = null;
		grayHeadImage = null;
		grayPirateHead = null;
		startImage = null;
		winImage = null;
		loseImage = null;
	}

	public void releaseMenuImages() {
		startLogo = null;
		arrowIcon = null;
		arrowImage = null;
		productImage = null;
		productImage2 = null;
	}

	public void releaseSelectionImages() {
		for (int i = 0; i < heroImages.length; i++) {
			heroImages[i] = null;
		}
		bossImage = null;

		for (int i = 0; i < helpFrames.length; i++) {
			helpFrames[i] = null;
		}
		for (int i = 0; i < grayNpcImages.length; i++) {
			grayNpcImages[i] = null;
		}
		grayPirateImage = null;
		grayRandowImage = null;
		nameWordImage = null;
		wordImage2 = null;
		shadowImage = null;
		vipImage = null;
		randowImage = null;
		frameImage = null;
		valueImage = null;
		pImage = null;
		woodImage = null;
		helpImage = null;
	}

	/**
	 * Map stream layout: int columns, int rows, int opponent count, int spawn count, int enemy
	 * count, spawn points as (short x, short y), enemies as (short x, short y, byte kind), then
	 * rows×columns tile ints. Y values are raised by 4 px. Any exception is printed and ends
	 * loading, leaving what was read so far.
	 */
	public void loadMapData() {
		try {

			// Kinds for the four player-side slots: 0 hero, 1 partner, 2 and 3 opponents.
			int[] spawnRoles = new int[4];
			int result;
			int count;
			// Hero kinds not yet taken, stored as strings so removeElement can drop one by value.
			Vector pool = new Vector();

			pool.addElement("0");
			pool.addElement("1");
			pool.addElement("2");
			pool.addElement("3");

			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(levelIds[levelIndex]).append(".map").toString()));

			// The world digit of the level id selects the music track.
			sceneCtl.playMusic(levelIds[levelIndex] / 10);
			sceneCtl.restartMusicLoop();

			mapCols = stream.readInt();
			mapRows = stream.readInt();

			mapPixelW = mapCols * tileWidth;
			mapPixelH = mapRows * tileHeight;
			tileMap = null;
			tileMap = new int[mapRows][mapCols];

			int ownerCount = stream.readInt();
			int spawnCount = stream.readInt();
			int enemyTotal = stream.readInt();

			teamSize = ownerCount;
			playerCount = ownerCount;
			enemyCount = enemyTotal;

			// One extra slot is reserved for the partner when one was chosen.
			if (backIndex == -1) {
				actors = new PlayerActor[enemyTotal + 1 + ownerCount];
				attackTimers = new int[enemyTotal + 1 + ownerCount];
			} else {
				actors = new PlayerActor[enemyTotal + 2 + ownerCount];
				attackTimers = new int[enemyTotal + 2 + ownerCount];
			}

			for (int i = 0; i < spawnCount; i++) {
				spawnPoints[i][0] = stream.readShort();
				spawnPoints[i][1] = stream.readShort() - 4;
			}

			// Each of the first four spawn points is swapped with a random one of the four, so the
			// start positions differ between plays.
			for (int i = 0; i < 4; i++) {
				int[] temp = new int[2];
				int ridx = randomInt(0, 3);
				if (i != ridx) {
					temp[0] = spawnPoints[i][0];
					temp[1] = spawnPoints[i][1];
					spawnPoints[i][0] = spawnPoints[ridx][0];
					spawnPoints[i][1] = spawnPoints[ridx][1];
					spawnPoints[ridx][0] = temp[0];
					spawnPoints[ridx][1] = temp[1];
				}
			}

			if (heroCursor == 5) {
				result = 8;
			} else if (heroCursor == 4) {
				result = randomHeroKind();
			} else {
				result = heroCursor;
			}

			// Kind 8 (from cell 5) is not in the pool, so only kinds 0 to 3 are removed.
			if (result < 4) {
				pool.removeElementAt(result);
			}

			// A random partner takes a kind still in the pool. For a fixed partner its kind is
			// removed by value, and for -1 nothing matches so nothing is removed.
			if (backIndex == 5) {
				count = 8;
			} else if (backIndex == 4) {
				int randRole = randomInt(0, pool.size() - 1);
				count = Integer.parseInt((String) pool.elementAt(randRole));
				pool.removeElementAt(randRole);
			} else {
				count = backIndex;
				pool.removeElement(String.valueOf(count));
			}

			// The two opponent kinds are drawn from what remains, so no kind from 0 to 3 appears
			// twice among hero, partner and opponents.
			int index = randomInt(0, pool.size() - 1);
			spawnRoles[2] = Integer.parseInt((String) pool.elementAt(index));
			pool.removeElementAt(index);

			index = randomInt(0, pool.size() - 1);
			spawnRoles[3] = Integer.parseInt((String) pool.elementAt(index));
			pool.removeElementAt(index);

			spawnRoles[0] = result;
			spawnRoles[1] = count;

			actors[0] = new PlayerActor(true, (byte) 0, spawnPoints[0][0], spawnPoints[0][1], (byte) spawnRoles[0], (byte) 0, this);
			actorCount++;

			// With no partner, opponents take slots 1 onward. Otherwise the partner takes slot 1
			// on player side and opponents start at slot 2, also using spawn points from 2 on.
			if (spawnRoles[1] == noValue) {
				for (int i = 0; i < ownerCount; i++) {
					actors[i + 1] = new PlayerActor(false, (byte) (i + 1), spawnPoints[i + 1][0], spawnPoints[i + 1][1], (byte) spawnRoles[i + 2], (byte) 0, this);
				}
				actorCount += ownerCount;
			} else {
				actors[1] = new PlayerActor(true, (byte) 1, spawnPoints[1][0], spawnPoints[1][1], (byte) spawnRoles[1], (byte) 0, this);
				for (int i = 0; i < ownerCount; i++) {
					actors[i + 2] = new PlayerActor(false, (byte) (i + 2), spawnPoints[i + 2][0], spawnPoints[i + 2][1], (byte) spawnRoles[i + 2], (byte) 0, this);
				}
				actorCount += ownerCount + 1;
			}

			for (int i = 0; i < enemyTotal; i++) {
				int startX = stream.readShort();
				int startY = stream.readShort() - 4;
				byte enemyKind = stream.readByte();

				// Enemy kinds are stored offset by 22 in the map, so a stored byte of 30 gives
				// kind 8. Enemies follow the already placed actors in the array.
				actors[i + actorCount] = new PlayerActor(false, (byte) (i + actorCount), startX, startY, (byte) (enemyKind - 22), (byte) 0, this);
			}

			actorCount += enemyTotal;

			for (int y = 0; y < tileMap.length; y++) {
				for (int x = 0; x < tileMap[y].length; x++) {
					tileMap[y][x] = stream.readInt();
				}
			}

			stream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws text with a one-pixel outline by painting it four times offset by one pixel in
	 * shadowColor, then once on top in lineColor. An x of 999 centres the text. Anchor 20 is
	 * TOP|LEFT.
	 */
	void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int lineColor) {
		if (x == 999) {
			x = (screenWidth - font.stringWidth(text)) / 2;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(shadowColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);

		g.setColor(lineColor);

		g.drawString(text, x, y, 20);
	}

	/**
	 * Also sets scrollFrame to 2 so the up arrow is drawn highlighted.
	 */
	void scrollUp() {
		if (pageIndex > 0) {
			pageIndex--;
			scrollFrame = 2;
		}
	}

	/**
	 * The last page is lastLineIndex / linesPerPage. With 13 lines (last index 12) and 8 per page
	 * that is page 1, so scrolling stops there.
	 */
	void scrollDown() {
		if (pageIndex < lastLineIndex / linesPerPage) {
			pageIndex++;
			scrollFrame = 1;
		}
	}

	/**
	 * Draws only the lines of pageIndex, fontHeight+2 px apart, and stops at lastLineIndex when
	 * the last page is shorter.
	 */
	public void drawPageText(Graphics g, int x, int y) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = pageIndex * linesPerPage;
			 i < (pageIndex + 1) * linesPerPage && i <= lastLineIndex;
			 i++) {
			currentLine = textLines[i];
			g.drawString(currentLine, x, y + (i - pageIndex * linesPerPage) * (fontHeight + 2), 20);
		}
	}

	/**
	 * Breaks text into textLines by glyph width and then sets lines per page. The width is first
	 * cut to a whole number of glyphs, so 165 with 12-px glyphs becomes 156. A new line starts
	 * when the current one is already wider than the width, or at '\n', which is not stored.
	 * Paging restarts at page 0.
	 */
	public void wrapText(String text, int width, int lines) {
		int lineCount = 0;
		int charIndex = 0;
		clearText();

		linesPerPage = lines;
		width = width / charWidth * charWidth;

		for (; charIndex < text.length(); charIndex++) {
			if (text.charAt(charIndex) == '\n') {
				lineCount++;
			} else {
				if (font.stringWidth(textLines[lineCount]) > width) {
					lineCount++;
				}
				textLines[lineCount] = new StringBuffer().append(textLines[lineCount]).append(text.charAt(charIndex)).toString();
			}
		}

		pageIndex = 0;
		scrollFrame = 2;
		lastLineIndex = lineCount;
		this.text = text;
	}

	/**
	 * Clears all 50 slots, not just those used last time, so no old text is left for wrapText to
	 * append to.
	 */
	public void clearText() {
		int lineCount = textLines.length;
		currentLine = "";
		for (int i = 0; i < lineCount; i++) {
			textLines[i] = currentLine;
		}
	}

	/**
	 * Loading screen driven by introTimer. Up to tick 5 the picture rises 4 px a tick from 150 to
	 * 130. Ticks 6 to 16 open the bar frame outward from x=120 by 9 px a side per tick. Ticks 17
	 * to 27 add one fill piece per tick, up to 11. At tick 10, for example, four middle segments
	 * show and the left cap sits at 74.
	 */
	private void paintLogo(Graphics g) {
		g.setColor(0x6bbb);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (introTimer <= 5) {
			g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) >> 1, 150 - introTimer * 4, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) >> 1, 130, Graphics.TOP | Graphics.LEFT);

			if (introTimer > 5 && introTimer <= 16) {
				drawSubImage(g, 120 - (10 + (introTimer - 6) * 9), screenHeight >> 1, 0, 0, 10, loadingImage1.getHeight(), loadingImage1);
				drawSubImage(g, 120 + ((introTimer - 6) * 9), screenHeight >> 1, 37, 0, 10, loadingImage1.getHeight(), loadingImage1);

				for (int i = 0; i < (introTimer - 6); i++) {
					drawSubImage(g, 120 - (introTimer - 6) * 9 + i * 18, screenHeight >> 1, 10, 0, 18, loadingImage1.getHeight(), loadingImage1);
				}
			} else {
				drawSubImage(g, 20, screenHeight >> 1, 0, 0, 10, loadingImage1.getHeight(), loadingImage1);
				drawSubImage(g, 210, screenHeight >> 1, 37, 0, 10, loadingImage1.getHeight(), loadingImage1);

				for (int i = 0; i < 10; i++) {
					drawSubImage(g, 30 + i * 18, screenHeight >> 1, 10, 0, 18, loadingImage1.getHeight(), loadingImage1);
				}
				if (introTimer > 16 && introTimer <= 27) {
					for (int j = 0; j < (introTimer - 16); j++) {
						g.drawImage(loadingImage2, 28 + j * 17, (screenHeight >> 1) + 8, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					for (int j = 0; j < 11; j++) {
						g.drawImage(loadingImage2, 28 + j * 17, (screenHeight >> 1) + 8, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Draws the menu page for mainState on a plain background. The title strip, text pages, sound
	 * page and product page share the panel, border and soft-key label helpers.
	 */
	private void paintMenu(Graphics g) {
		g.setColor(0x6bbb);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int y = 15;
		switch (mainState) {
			case stateTitle:
				g.drawImage(startLogo, 0, 0, Graphics.TOP | Graphics.LEFT);

				drawSubImage(g, 64, menuY, 0, 0, 11, loadingImage1.getHeight(), loadingImage1);
				drawSubImage(g, 165, menuY, 36, 0, 11, loadingImage1.getHeight(), loadingImage1);

				for (int i = 0; i < 5; i++) {
					drawSubImage(g, 75 + i * 18, menuY, 10, 0, 18, loadingImage1.getHeight(), loadingImage1);
				}

				drawTiledFrame(g, (screenWidth - 92) >> 1, menuY + 10, 92, 17, menuItem, wordImage);
				// The side arrows only show once the bar has stopped at 274. Frames
				// Math.abs(1+arrowDir)-1 and Math.abs(1-arrowDir) give 0 and 1 when idle, 2 and 1
				// after left (arrowDir 2), and 0 and 3 after right (-2).
				if (menuY == 274) {
					drawTiledFrame(g, menuArrowX, menuY + 8, 16, 19, Math.abs(1 + arrowDir) - 1, arrowImage);
					drawTiledFrame(g, screenWidth - menuArrowX - 16, menuY + 8, 16, 19, Math.abs(1 - arrowDir), arrowImage);
				}
				break;
			case stateMode:
				drawFrame(g, panelImage, (screenWidth - 111) >> 1, y, 99, 19, frameColors);
				drawTiledFrame(g, (screenWidth - 92) >> 1, y + 6, 92, 17, menuItem, wordImage);
				g.setColor(0xffffff);
				drawPageText(g, 15, 70);

				drawBorder(g, kuangImage, 6, 61, 216, 208, borderColors);
				// Scroll arrows appear only when the text fills more than one page.
				if (lastLineIndex >= linesPerPage) {
					drawArrow(g, 220, 155, scrollFrame / 2);
					drawArrow(g, 220, 171, 2 + (scrollFrame % 2));
				}
				drawFrame(g, panelImage, screenWidth - 54, screenHeight - 4 - 25, 38, 13, frameColors);
				drawTiledFrame(g, screenWidth - 48, screenHeight - 26, 37, 19, 1, wordImage3);
				break;
			case 2:
				drawFrame(g, panelImage, (screenWidth - 111) >> 1, y, 99, 19, frameColors);
				drawTiledFrame(g, (screenWidth - 92) >> 1, y + 6, 92, 17, menuItem, wordImage);
				g.setColor(0xffffff);
				drawPageText(g, 15, 70);

				drawBorder(g, kuangImage, 6, 61, 216, 208, borderColors);
				if (lastLineIndex >= linesPerPage) {
					drawArrow(g, 220, 155, scrollFrame / 2);
					drawArrow(g, 220, 171, 2 + (scrollFrame % 2));
				}
				drawFrame(g, panelImage, screenWidth - 54, screenHeight - 4 - 25, 38, 13, frameColors);
				drawTiledFrame(g, screenWidth - 48, screenHeight - 26, 37, 19, 1, wordImage3);
				break;
			case 3:
				drawFrame(g, panelImage, (screenWidth - 111) >> 1, y, 99, 19, frameColors);
				drawTiledFrame(g, (screenWidth - 92) >> 1, y + 6, 92, 17, menuItem, wordImage);

				// Frame 0 of the sound icon shows the pending on choice and frame 1 the off
				// choice.
				if (introSeen) {
					drawTiledFrame(g, (screenWidth - 60) >> 1, 141, 60, 61, 0, soundIcon);
				} else {
					drawTiledFrame(g, (screenWidth - 60) >> 1, 141, 60, 61, 1, soundIcon);
				}
				drawBorder(g, kuangImage, 6, 61, 216, 208, borderColors);

				drawArrow(g, 220, 155, arrowDir % 2);
				drawArrow(g, 220, 171, 2 + ((arrowDir % 3) / 2));

				drawFrame(g, panelImage, 4, screenHeight - 29, 38, 13, frameColors);
				drawTiledFrame(g, 10, screenHeight - 26, 37, 19, 0, wordImage3);

				drawFrame(g, panelImage, screenWidth - 54, screenHeight - 4 - 25, 38, 13, frameColors);
				drawTiledFrame(g, screenWidth - 48, screenHeight - 26, 37, 19, 1, wordImage3);
				break;
			case 5:
				if (menuSelect == 0) {
					g.drawImage(productImage, (screenWidth - 176) >> 1, 6, Graphics.TOP | Graphics.LEFT);
				} else if (menuSelect == 1) {
					g.drawImage(productImage2, (screenWidth - 176) >> 1, 6, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0xffffff);
				drawPageText(g, 19, 70);

				drawBorder(g, kuangImage, 6, 61, 216, 208, borderColors);
				if (lastLineIndex >= linesPerPage) {
					drawArrow(g, 101, 269, scrollFrame / 2);
					drawArrow(g, 120, 269, 2 + (scrollFrame % 2));
				}
				drawTiledFrame(g, 0, 163, 16, 19, Math.abs(1 + arrowDir) - 1, arrowImage);
				drawTiledFrame(g, 224, 163, 16, 19, Math.abs(1 - arrowDir), arrowImage);

				drawFrame(g, panelImage, 0, screenHeight - 25, 38, 13, frameColors);
				drawTiledFrame(g, 6, screenHeight - 22, 37, 19, 0, wordImage3);

				drawFrame(g, panelImage, screenWidth - 50, screenHeight - 25, 38, 13, frameColors);
				drawTiledFrame(g, screenWidth - 44, screenHeight - 22, 37, 19, 1, wordImage3);
				break;
			default:
				break;
		}
	}

	/**
	 * Selection screen. The left panel previews hero and partner, the right grid holds the six
	 * character cells, and below come stats, level preview, level label and soft keys. menuPage
	 * decides which frame blinks.
	 */
	private void paintSelection(Graphics g) {
		g.setColor(0x3898ee);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setClip(56, screenHeight - 23, 128, 23);
		g.drawImage(helpImage, 184 - stripeOffset, screenHeight - 23, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);

		switch (menuPage) {
			case 0:
				if (iconFrame == 0) {
					drawFrameAlt(g, frameImage, 106, 10, 117, 86, frameColorsAlt);
				} else {
					drawFrame(g, panelImage, 106, 10, 117, 86, frameColors);
				}
				break;
			case 1:
				if (iconFrame == 0) {
					drawFrameAlt(g, frameImage, 148, 223, 71, 12, frameColorsAlt);
				} else {
					drawFrame(g, panelImage, 148, 223, 71, 12, frameColors);
				}
				break;
			case 2:
				if (iconFrame == 0) {
					drawFrameAlt(g, frameImage, 4, screenHeight - 29, 38, 13, frameColorsAlt);
				} else {
					drawFrame(g, panelImage, 4, screenHeight - 29, 38, 13, frameColors);
				}
				break;
			default:
				break;
		}

		drawFrame(g, panelImage, 8, 27, 80, 42, frameColors);
		g.setColor(frameColors[1]);
		g.drawLine(53, 33, 53, 75);
		byte p = 0;
		byte q = 0;
		// Sets which characters the two preview slots show. While the hero is being picked, the
		// cursor fills the first slot. While the partner is being picked, the chosen hero fills
		// the first and the cursor the second. On other pages both show the final choices.
		if (menuPage == 0) {
			if (menuCursorPane == 0) {
				p = menuCursor;
				q = backIndex;
			} else if (menuCursorPane == 1) {
				p = heroCursor;
				q = menuCursor;
			}
		} else {
			p = heroCursor;
			q = backIndex;
		}

		// Hero sheets hold three walking frames side by side, so one frame is a third of the image
		// width. The name label of kind 1 sits 8 px further left than the others.
		if (p >= 0 && p <= 3) {
			if (p == 1) {
				drawTiledFrame(g, 4, 11, 49, 13, p, nameWordImage);
			} else {
				drawTiledFrame(g, 12, 11, 49, 13, p, nameWordImage);
			}
			drawTiledFrame(g, 22, 54 + (heroImages[p].getHeight() / 2) - 8, 18, 12, 0, shadowImage);
			drawTiledFrame(g, 31 - (heroImages[p].getWidth() / 6), 54 - (heroImages[p].getHeight() / 2), heroImages[p].getWidth() / 3, heroImages[p].getHeight(), stepFrames[wobbleFrame], heroImages[p]);
		} else if (p == 4) {
			drawTiledFrame(g, 22, 54 + (randowImage.getHeight() / 2) - 4, 18, 12, 0, shadowImage);
			g.drawImage(randowImage, 31 - (randowImage.getWidth() / 2), 54 - (randowImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
		} else if (p == 5) {
			drawTiledFrame(g, 5, 11, 49, 13, 4, nameWordImage);
			drawTiledFrame(g, 22, 52 + (bossImage.getHeight() / 2) - 8, 18, 12, 1, shadowImage);
			drawTiledFrame(g, 31 - (bossImage.getWidth() / 6), 54 - (bossImage.getHeight() / 2), bossImage.getWidth() / 3, bossImage.getHeight(), stepFrames[wobbleFrame], bossImage);
		}

		if (q >= 0 && q <= 3) {
			if (q == 1) {
				drawTiledFrame(g, 55, 11, 49, 13, q, nameWordImage);
			} else {
				drawTiledFrame(g, 57, 11, 49, 13, q, nameWordImage);
			}
			drawTiledFrame(g, 68, 54 + (heroImages[q].getHeight() / 2) - 8, 18, 12, 0, shadowImage);
			drawTiledFrame(g, 77 - (heroImages[q].getWidth() / 6), 54 - (heroImages[q].getHeight() / 2), heroImages[q].getWidth() / 3, heroImages[q].getHeight(), stepFrames[wobbleFrame], heroImages[q]);
		} else if (q == 4) {
			drawTiledFrame(g, 68, 54 + (randowImage.getHeight() / 2) - 4, 18, 12, 0, shadowImage);
			g.drawImage(randowImage, 77 - (randowImage.getWidth() / 2), 54 - (randowImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
		} else if (q == 5) {
			drawTiledFrame(g, 56, 11, 49, 13, 4, nameWordImage);
			drawTiledFrame(g, 68, 52 + (bossImage.getHeight() / 2) - 8, 18, 12, 1, shadowImage);
			drawTiledFrame(g, 77 - (bossImage.getWidth() / 6), 54 - (bossImage.getHeight() / 2), bossImage.getWidth() / 3, bossImage.getHeight(), stepFrames[wobbleFrame], bossImage);
		}

		if (menuPage != 0) {
			drawFrame(g, panelImage, 106, 10, 117, 86, frameColors);
		}
		g.setColor(frameColors[1]);

		g.drawLine(114, 59, 227, 59);
		g.drawLine(152, 22, 152, 96);
		g.drawLine(189, 22, 189, 96);

		// Grid cells run row-major with three columns 39 px apart and rows 45 px apart, so cell 3
		// sits at column 0 of row 1. Cells already chosen show the coloured sprite and the others
		// a grey one.
		for (int i = 0; i < grayNpcImages.length; i++) {
			drawTiledFrame(g, 133 + (i % 3) * 39 - 9, 54 + (i / 3) * 45 - 8, 18, 12, 0, shadowImage);
			if (i != p && i != q) {
				g.drawImage(grayNpcImages[i], 133 + (i % 3) * 39 - (grayNpcImages[i].getWidth() / 2), 54 - grayNpcImages[i].getHeight() + ((i / 3) * 45), Graphics.TOP | Graphics.LEFT);
			} else {
				drawTiledFrame(g, 133 + (i % 3) * 39 - (heroImages[i].getWidth() / 6), 54 - (heroImages[i].getHeight()) + ((i / 3) * 45), heroImages[i].getWidth() / 3, heroImages[i].getHeight(), 1, heroImages[i]);
			}
		}

		if (p == 4 || q == 4) {
			drawTiledFrame(g, 163, 91, 18, 12, 0, shadowImage);
			g.drawImage(randowImage, 170 - (randowImage.getWidth() / 2), 93 - (randowImage.getHeight()), Graphics.TOP | Graphics.LEFT);
		} else {
			drawTiledFrame(g, 163, 91, 18, 12, 0, shadowImage);
			g.drawImage(grayRandowImage, 170 - (grayRandowImage.getWidth() / 2), 93 - (grayRandowImage.getHeight()), Graphics.TOP | Graphics.LEFT);
		}

		if (p == 5 || q == 5) {
			drawSubImage(g, 207 - (bossImage.getWidth() / 6) + 4, 109 - (bossImage.getHeight()) - 2, bossImage.getWidth() / 3, 4, bossImage.getWidth() / 3, 26, bossImage);
			g.drawImage(vipImage, 196, 91, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(grayPirateImage, 207 - (grayPirateImage.getWidth() / 2) + 3, 99 - (grayPirateImage.getHeight()) + 4, Graphics.TOP | Graphics.LEFT);
		}

		// Marker boards sit on the chosen cells, using the same column and row maths as the grid.
		// pImage frame 0 marks the hero and frame 1 the partner.
		if (p != noValue) {
			g.drawImage(woodImage, 114 + (p % 3) * 39, 43 + (p / 3 * 43), Graphics.TOP | Graphics.LEFT);
			drawTiledFrame(g, 117 + (p % 3) * 39, 45 + (p / 3 * 43), 10, 7, 0, pImage);
		}
		if (q != noValue) {
			g.drawImage(woodImage, 134 + (q % 3) * 39, 43 + (q / 3 * 43), Graphics.TOP | Graphics.LEFT);
			drawTiledFrame(g, 137 + (q % 3) * 39, 45 + (q / 3 * 43), 10, 7, 1, pImage);
		}

		g.setColor(0xffffff);
		g.drawLine(31 + menuCursorPane * 46, 140, 107, 140);
		g.drawLine(31 + menuCursorPane * 46, 81, 31 + menuCursorPane * 46, 140);

		drawFramedTiles(g, frameImage3, 107, 110, 19, 8);
		int level = 0;
		byte firstValue = 0;
		byte secondValue = 0;
		byte thirdValue = 0;
		byte firstMax = 10;
		byte secondMax = 10;
		byte thirdMax = 10;

		byte index;
		// Stats follow the grid cursor on page 0 and the chosen hero on other pages. Cell 5 uses
		// row 8 of STATS_TABLE, and cell 4 keeps the empty 0-of-10 bars.
		if (menuPage == 0) {
			index = menuCursor;
		} else {
			index = heroCursor;
		}
		if (index >= 0 && index <= 3) {
			firstValue = PlayerActor.STATS_TABLE[index][0];
			secondValue = PlayerActor.STATS_TABLE[index][1];
			// The third stat is rescaled before drawing: (v-4)/2+4, so a stored 8 shows 6 pips and
			// a stored 4 shows 4.
			thirdValue = (byte) ((PlayerActor.STATS_TABLE[index][2] - 4) / 2 + 4);
			firstMax = PlayerActor.STATS_TABLE[index][3];
			secondMax = PlayerActor.STATS_TABLE[index][4];
			thirdMax = (byte) ((PlayerActor.STATS_TABLE[index][5] - 4) / 2 + 4);
		} else if (index == 5) {
			firstValue = PlayerActor.STATS_TABLE[8][0];
			secondValue = PlayerActor.STATS_TABLE[8][1];
			thirdValue = (byte) ((PlayerActor.STATS_TABLE[8][2] - 4) / 2 + 4);
			firstMax = PlayerActor.STATS_TABLE[8][3];
			secondMax = PlayerActor.STATS_TABLE[8][4];
			thirdMax = (byte) ((PlayerActor.STATS_TABLE[8][5] - 4) / 2 + 4);
		}

		for (int i = 0; i < 3; i++) {
			drawTiledFrame(g, 112, 115 + (i * 18), 26, 14, i, wordImage2);
		}

		// Each bar draws max pips 9 px apart: filled frame 0 for indexes below the value, empty
		// frame 1 for the rest.
		for (int i = 0; i < firstMax; i++) {
			if (i < firstValue) {
				drawTiledFrame(g, 143 + (i * 9), 118, 7, 7, 0, valueImage);
			} else {
				drawTiledFrame(g, 143 + (i * 9), 118, 7, 7, 1, valueImage);
			}
		}
		for (int i = 0; i < secondMax; i++) {
			if (i < secondValue) {
				drawTiledFrame(g, 143 + (i * 9), 136, 7, 7, 0, valueImage);
			} else {
				drawTiledFrame(g, 143 + (i * 9), 136, 7, 7, 1, valueImage);
			}
		}
		for (int i = 0; i < thirdMax; i++) {
			if (i < thirdValue) {
				drawTiledFrame(g, 143 + (i * 9), 154, 7, 7, 0, valueImage);
			} else {
				drawTiledFrame(g, 143 + (i * 9), 154, 7, 7, 1, valueImage);
			}
		}//stats

		drawFrame(g, panelImage, 11, 185, 117, 86, frameColors);
		// The preview picture is chosen by world, so level id 23 shows helpFrames[1]. The label
		// below shows the world word and the stage digit (id % 10 - 1).
		g.drawImage(helpFrames[levelIds[levelIndex] / 10 - 1], 14, 188, Graphics.TOP | Graphics.LEFT);
		if (menuPage != 1) {
			drawFrame(g, panelImage, 148, 223, 71, 12, frameColors);
		}

		if (levelIds[levelIndex] / 10 == 1) {
			drawTiledFrame(g, 171, 228, 25, 13, 0, wordImage4);
			drawTiledFrame(g, 197, 228, 13, 13, levelIds[levelIndex] % 10 - 1, wordImage5);
		} else if (levelIds[levelIndex] / 10 == 2) {
			drawTiledFrame(g, 171, 228, 25, 13, 1, wordImage4);
			drawTiledFrame(g, 197, 228, 13, 13, levelIds[levelIndex] % 10 - 1, wordImage5);
		} else {
			drawTiledFrame(g, 171, 228, 25, 13, 2, wordImage4);
			drawTiledFrame(g, 197, 228, 13, 13, levelIds[levelIndex] % 10 - 1, wordImage5);
		}

		drawTiledFrame(g, 180, 197, 19, 16, arrowDir % 2, arrowIcon);
		drawTiledFrame(g, 180, 257, 19, 16, 2 + ((arrowDir % 3) / 2), arrowIcon);

		if (menuPage != 2) {
			drawFrame(g, panelImage, 4, screenHeight - 29, 38, 13, frameColors);
		}
		drawTiledFrame(g, 10, screenHeight - 26, 37, 19, 0, wordImage3);

		drawFrame(g, panelImage, screenWidth - 54, screenHeight - 4 - 25, 38, 13, frameColors);
		drawTiledFrame(g, screenWidth - 48, screenHeight - 26, 37, 19, 1, wordImage3);

	}

	void drawArrow(Graphics g, int x, int y, int value) {
		drawTiledFrame(g, x, y, 19, 16, value, arrowIcon);
	}

	/**
	 * Draws a filled panel whose inner size is width×height. Corners come from frames 0, 2, 6 and
	 * 8 of a 6-px tile sheet three tiles wide, and each colour draws one edge line per side,
	 * stepping inward by its index.
	 */
	private void drawFrame(Graphics g, Image image, int x, int y, int width, int height, int[] colors) {
		g.setColor(colors[0]);
		g.fillRect(x + 2, y + 2, width + 8, height + 8);

		drawTiledFrame(g, x, y, 6, 6, 0, image);
		drawTiledFrame(g, x + width + 6, y, 6, 6, 2, image);
		drawTiledFrame(g, x, y + height + 6, 6, 6, 6, image);
		drawTiledFrame(g, x + width + 6, y + height + 6, 6, 6, 8, image);

		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawLine(x + 6, y + i, x + 6 + width, y + i);
			g.drawLine(x + i, y + 6, x + i, y + 6 + height);
			g.drawLine(x + 6, y + 6 + 5 + height - i, x + 6 + width, y + 6 + 5 + height - i);
			g.drawLine(x + 6 + 5 + width - i, y + 6, x + 6 + 5 + width - i, y + 6 + height);
		}
	}

	/**
	 * Highlighted panel: a fixed fill colour and three lines per edge at offsets -1, 0 and 1, all
	 * in colors[0], so the border is 3 px thick.
	 */
	private void drawFrameAlt(Graphics g, Image image, int x, int y, int width, int height, int[] colors) {
		g.setColor(0x6bbb);
		g.fillRect(x + 2, y + 2, width + 8, height + 8);

		drawTiledFrame(g, x, y, 6, 6, 0, image);
		drawTiledFrame(g, x + width + 6, y, 6, 6, 2, image);
		drawTiledFrame(g, x, y + height + 6, 6, 6, 6, image);
		drawTiledFrame(g, x + width + 6, y + height + 6, 6, 6, 8, image);

		for (int i = -1; i < 2; i++) {
			g.setColor(colors[0]);
			g.drawLine(x + 6, y + i, x + 6 + width, y + i);
			g.drawLine(x + i, y + 6, x + i, y + 6 + height);
			g.drawLine(x + 6, y + 6 + 5 + height - i, x + 6 + width, y + 6 + 5 + height - i);
			g.drawLine(x + 6 + 5 + width - i, y + 6, x + 6 + 5 + width - i, y + 6 + height);
		}
	}

	/**
	 * Nine-slice box measured in 6-px tiles: frame 4 fills the inside, frames 0, 2, 6 and 8 are
	 * corners, 1 and 7 are the top and bottom edges, 3 and 5 the sides. width 19 and height 8 give
	 * a box of 21×10 tiles, 126×60 px.
	 */
	private void drawFramedTiles(Graphics g, Image image, int x, int y, int width, int height) {
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				drawTiledFrame(g, x + 6 * (i + 1), y + 6 * (j + 1), 6, 6, 4, image);
			}
		}
		drawTiledFrame(g, x, y, 6, 6, 0, image);
		drawTiledFrame(g, x + 6 * (width + 1), y, 6, 6, 2, image);
		drawTiledFrame(g, x, y + 6 * (height + 1), 6, 6, 6, image);
		drawTiledFrame(g, x + 6 * (width + 1), y + 6 * (height + 1), 6, 6, 8, image);

		for (int i = 0; i < width; i++) {
			drawTiledFrame(g, x + 6 * (i + 1), y, 6, 6, 1, image);
			drawTiledFrame(g, x + 6 * (i + 1), y + 6 * (height + 1), 6, 6, 7, image);
		}
		for (int j = 0; j < height; j++) {
			drawTiledFrame(g, x, y + 6 * (j + 1), 6, 6, 3, image);
			drawTiledFrame(g, x + 6 * (width + 1), y + 6 * (j + 1), 6, 6, 5, image);
		}
	}

	/**
	 * Like drawFrame but with no fill, and the four corners are frames 0 to 3 of the border sheet.
	 */
	private void drawBorder(Graphics g, Image image, int x, int y, int width, int height, int[] colors) {
		drawTiledFrame(g, x, y, 6, 6, 0, image);
		drawTiledFrame(g, x + width + 6, y, 6, 6, 1, image);
		drawTiledFrame(g, x, y + height + 6, 6, 6, 2, image);
		drawTiledFrame(g, x + width + 6, y + height + 6, 6, 6, 3, image);

		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawLine(x + 6, y + i, x + 6 + width, y + i);
			g.drawLine(x + i, y + 6, x + i, y + 6 + height);
			g.drawLine(x + 6, y + 6 + 5 + height - i, x + 6 + width, y + 6 + 5 + height - i);
			g.drawLine(x + 6 + 5 + width - i, y + 6, x + 6 + 5 + width - i, y + 6 + height);
		}
	}

	/**
	 * Draws the battle screen. Visible tiles go row by row with the actors of each row
	 * interleaved, then the frame and HUD cover the overflow, then the overlay for gameState, and
	 * last any items flying out from actors.
	 */
	private void paintGame(Graphics g) {
		// Index of the first visible tile. A negative camera still starts at 0, so the first row
		// and column are never skipped.
		int tileX = -cameraX >= 0 ? 0 : Math.abs(cameraX / tileWidth);
		int tileY = -cameraY >= 0 ? 0 : Math.abs(cameraY / tileHeight);
		int actorIndex = 0;

		int backgroundId;
		if (levelIds[levelIndex] / 10 == 1) {
			backgroundId = 12;
		} else if (levelIds[levelIndex] / 10 == 2) {
			backgroundId = 12;
		} else {
			backgroundId = 12;
		}

		// The background strip is drawn one tile above the view and repeats every 24 px. The
		// modulo keeps it aligned as the camera scrolls.
		for (int j = 0; j <= viewWidth / 24 + 1; j++) {
			g.drawImage(stageImages[backgroundId], (-cameraX + cameraMinX) % 24 - cameraMinX + j * 24,
					-cameraMinY - 24, Graphics.TOP | Graphics.LEFT);
		}

		// Drawing goes up to four rows and two columns past the view, so tall objects and partly
		// shown tiles at the edges still appear.
		for (int row = tileY; row < tileMap.length && (row - tileY) < (viewHeight / tileHeight) + 4; row++) {
			for (int col = tileX; col < tileMap[0].length && (col - tileX) < (viewWidth / tileWidth) + 2; col++) {
				paintTile(g, row, col);
			}

			// actors are sorted by row, so draw the ones standing on this row
			while (actorIndex < actorCount) {
				// An actor standing on a cell whose object index is 11 is not drawn unless its
				// state is 2. It is still counted, so the loop moves on.
				if (actorsSorted[actorIndex].lowerCell == row) {
					if (extractBits(17, 24, tileMap[actorsSorted[actorIndex].cellY][actorsSorted[actorIndex].cellX]) != 11
							|| actorsSorted[actorIndex].state == 2) {
						actorsSorted[actorIndex].draw(g, cameraX, cameraY);
					}
					actorIndex++;
				} else if (actorsSorted[actorIndex].lowerCell < tileY) {
					actorIndex++;
				} else {
					break;
				}
			}
		}

		g.setColor(0x6bbb);
		g.fillRect(0, 0, screenWidth, 31);
		g.fillRect(0, 31, 6, screenHeight - 40);
		g.fillRect(screenWidth - 6, 31, 6, screenHeight - 40);
		g.fillRect(0, screenHeight - 19, screenWidth, 19);

		drawBorder(g, kuangImage, 6, 31, 216, 258, borderColors);

		//--------draw Prop
		g.drawImage(propFrame2, 190, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(stageImages[actionBoss], 200, 3, Graphics.TOP | Graphics.LEFT);
		// Two-digit counters: the tens digit is drawn only when not 0, so 7 shows as one digit and
		// 12 as two.
		if (actors[0].ammo / 10 != 0) {
			drawTiledFrame(g, 221, 21, 5, 7, actors[0].ammo / 10, propNumberImage);
		}
		drawTiledFrame(g, 227, 21, 5, 7, actors[0].ammo % 10, propNumberImage);

		g.drawImage(propFrame1, 146, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(stageImages[actionHeal], 156, 3, Graphics.TOP | Graphics.LEFT);
		if (actors[0].lives / 10 != 0) {
			drawTiledFrame(g, 177, 21, 5, 7, actors[0].lives / 10, propNumberImage);
		}
		drawTiledFrame(g, 183, 21, 5, 7, actors[0].lives % 10, propNumberImage);

		drawTiledFrame(g, 6, screenHeight - 19, 24, 19, 1, buttonImage);
		drawTiledFrame(g, screenWidth - 30, screenHeight - 19, 24, 19, 0, buttonImage);

		// Frame 11 of numberFont is the separator between minutes and seconds.
		drawTiledFrame(g, (screenWidth >> 1) - 44 - 24, 10, 12, 10, timeLeft / 10 / 60, numberFont);
		drawTiledFrame(g, (screenWidth >> 1) - 44 - 12, 10, 12, 10, 11, numberFont);
		drawTiledFrame(g, (screenWidth >> 1) - 44, 10, 12, 10, (timeLeft / 10 % 60) / 10, numberFont);
		drawTiledFrame(g, (screenWidth >> 1) - 44 + 12, 10, 12, 10, (timeLeft / 10 % 60) % 10, numberFont);
		g.drawImage(vsImage, (screenWidth - 24) >> 1, screenHeight - 19, Graphics.TOP | Graphics.LEFT);

		// Only player-side actors and opponents get head icons. Team members fill leftward from
		// the centre and opponents rightward, with opponent slots offset by one more when a
		// partner exists.
		for (int i = 0; i < (actorCount - enemyCount); i++) {
			int xOffset;

			if (actors[i].onPlayerTeam) {
				xOffset = (screenWidth >> 1) - 30 - i * 30;
			} else if (backIndex == -1) {
				xOffset = (screenWidth >> 1) + 30 + (i - 1) * 30;
			} else {
				xOffset = (screenWidth >> 1) + 30 + (i - 2) * 30;
			}

			if (actors[i].kind == 8) {
				if (actors[i].active) {
					g.drawImage(pirateHead, xOffset - (pirateHead.getWidth() / 2), screenHeight - 19, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(grayPirateHead, xOffset - (grayPirateHead.getWidth() / 2), screenHeight - 19, Graphics.TOP | Graphics.LEFT);
				}
			} else if (actors[i].active) {
				drawTiledFrame(g, xOffset - 12, screenHeight - 19, 24, 19, actors[i].kind, headImage);
			} else {
				drawTiledFrame(g, xOffset - 12, screenHeight - 19, 24, 19, actors[i].kind, grayHeadImage);
			}
		}

		switch (gameState) {
			case 0: {
				// The start banner blinks for its first 8 frames, shown on even ones, then stays
				// while updateGame slides it away.
				if (dialogFrame < 8) {
					if (dialogFrame % 2 == 0) {
						g.drawImage(startImage, (screenWidth - 214) >> 1, dialogOffsets[0], Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.drawImage(startImage, (screenWidth - 214) >> 1, dialogOffsets[0], Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 2: {
				// Up to frame 3 the four win pieces are drawn at their own dropping offsets.
				// Frames 4 to 15 blink the whole picture, and after that it stays.
				if (dialogFrame <= 3) {
					drawSubImage(g, (screenWidth - 174) >> 1, dialogOffsets[0], 0, 0, 70, 42, winImage);
					drawSubImage(g, ((screenWidth - 174) >> 1) + 70, dialogOffsets[1], 70, 0, 16, 42, winImage);
					drawSubImage(g, ((screenWidth - 174) >> 1) + 86, dialogOffsets[2], 86, 0, 49, 42, winImage);
					drawSubImage(g, ((screenWidth - 174) >> 1) + 135, dialogOffsets[3], 135, 0, 39, 42, winImage);
				} else if (dialogFrame <= 15) {
					if (dialogFrame % 2 == 0) {
						g.drawImage(winImage, (screenWidth - 174) >> 1, dialogOffsets[0], Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.drawImage(winImage, (screenWidth - 174) >> 1, dialogOffsets[0], Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 3: {
				if (dialogFrame <= 4) {
					drawSubImage(g, (screenWidth - 221) >> 1, dialogOffsets[0], 0, 0, 45, 42, loseImage);
					drawSubImage(g, ((screenWidth - 221) >> 1) + 45, dialogOffsets[1], 45, 0, 47, 42, loseImage);
					drawSubImage(g, ((screenWidth - 221) >> 1) + 92, dialogOffsets[2], 92, 0, 46, 42, loseImage);
					drawSubImage(g, ((screenWidth - 221) >> 1) + 138, dialogOffsets[3], 138, 0, 44, 42, loseImage);
					drawSubImage(g, ((screenWidth - 221) >> 1) + 182, dialogOffsets[4], 182, 0, 39, 42, loseImage);
				} else if (dialogFrame <= 16) {
					if (dialogFrame % 2 == 0) {
						g.drawImage(loseImage, (screenWidth - 221) >> 1, dialogOffsets[0], Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.drawImage(loseImage, (screenWidth - 221) >> 1, dialogOffsets[0], Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 4: {
				// Four-row pause menu: the row at dialogFrame gets the highlighted box and the
				// others a plain panel.
				for (int i = 0; i < 4; i++) {
					if (i == dialogFrame) {
						drawFramedTiles(g, frameImage3, 6, screenHeight - 19 - 72 + i * 18, 8, 1);
					} else {
						drawFrame(g, panelImage, 6, screenHeight - 19 - 72 + i * 18, 48, 6, frameColors);
					}
					drawTiledFrame(g, 12, screenHeight - 19 - 72 + i * 18 + 3, 49, 13, i, itemWordImage);
				}
				break;
			}
			case 5: {
				g.setColor(0x3898ee);
				g.fillRect(12, 37, viewWidth, viewHeight);

				g.setColor(0x6bbb);
				g.fillRect(0, screenHeight - 19, screenWidth, 19);
				// Type 1 (revive) shows no item row. The shop dialog drawn later by paintShop
				// carries its text.
				if (purchaseType == 1) {
					break;
				}

				// Four item boxes 56 px apart. The first two compare with dialogFrame directly and
				// the last two with dialogFrame-1.
				for (int i = 0; i < 4; i++) {
					if (i < 2) {
						if (i == dialogFrame) {
							drawFrameAlt(g, frameImage, 18 + dialogFrame * 56, 57, 24, 24, frameColorsAlt);
						} else {
							drawFrame(g, panelImage, 18 + i * 56, 57, 24, 24, frameColors);
						}
					} else {
						if (i == dialogFrame - 1) {
							drawFrameAlt(g, frameImage, 18 + (dialogFrame - 1) * 56, 57, 24, 24, frameColorsAlt);
						} else {
							drawFrame(g, panelImage, 18 + i * 56, 57, 24, 24, frameColors);
						}
					}
				}

				g.drawImage(stageImages[actionBoss], 18 + ((36 - stageImages[actionBoss].getWidth()) >> 1), 57 + ((36 - stageImages[actionBoss].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawImage(stageImages[actionHeal], 74 + ((36 - stageImages[actionHeal].getWidth()) >> 1), 57 + ((36 - stageImages[actionHeal].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawImage(friendImage, 130 + ((36 - friendImage.getWidth()) >> 1), 57 + ((36 - friendImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawImage(pirateHead, 186 + ((36 - pirateHead.getWidth()) >> 1), 57 + ((36 - pirateHead.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);

				break;
			}
			case 6: {
				g.setColor(0x6bbb);
				g.fillRect(0, 0, screenWidth, screenHeight);

				drawFrame(g, panelImage, (screenWidth - 111) >> 1, 15, 99, 19, frameColors);
				drawTiledFrame(g, (screenWidth - 92) >> 1, 21, 92, 17, 3, wordImage);

				if (introSeen) {
					drawTiledFrame(g, (screenWidth - 60) >> 1, 141, 60, 61, 0, soundIcon);
				} else {
					drawTiledFrame(g, (screenWidth - 60) >> 1, 141, 60, 61, 1, soundIcon);
				}

				drawBorder(g, kuangImage, 6, 61, 216, 208, borderColors);

				drawArrow(g, 220, 155, arrowDir % 2);
				drawArrow(g, 220, 171, 2 + ((arrowDir % 3) / 2));

				drawFrame(g, panelImage, 4, screenHeight - 29, 38, 13, frameColors);
				drawTiledFrame(g, 10, screenHeight - 26, 37, 19, 0, wordImage3);

				drawFrame(g, panelImage, screenWidth - 54, screenHeight - 4 - 25, 38, 13, frameColors);
				drawTiledFrame(g, screenWidth - 48, screenHeight - 26, 37, 19, 1, wordImage3);
				break;
			}
			case 7: {
				g.setColor(0x6bbb);
				g.fillRect(0, 0, screenWidth, screenHeight);

				drawFrame(g, panelImage, (screenWidth - 111) >> 1, 15, 99, 19, frameColors);
				drawTiledFrame(g, (screenWidth - 92) >> 1, 21, 92, 17, 1, wordImage);
				g.setColor(0xffffff);
				drawPageText(g, 15, 70);

				drawBorder(g, kuangImage, 6, 61, 216, 208, borderColors);
				if (lastLineIndex >= linesPerPage) {
					drawArrow(g, 220, 155, scrollFrame / 2);
					drawArrow(g, 220, 171, 2 + (scrollFrame % 2));
				}
				drawFrame(g, panelImage, screenWidth - 54, screenHeight - 4 - 25, 38, 13, frameColors);
				drawTiledFrame(g, screenWidth - 48, screenHeight - 26, 37, 19, 1, wordImage3);
				break;
			}
			default:
				break;
		}

		// While an actor's attack timer is 1 or 2, each item in its candidates list is drawn
		// moving from the actor's cell toward its target cell, 12 px per timer step.
		for (int i = 0; i < attackTimers.length; i++) {
			if (attackTimers[i] != 0) {
				for (int j = 0; j < actors[i].candidates.size(); j++) {
					PathNode node = (PathNode) actors[i].candidates.elementAt(j);
					g.drawImage(stageImages[actors[i].recentActions[j]], actors[i].cellX * 24 + ((attackTimers[i] - 1) * (node.col - actors[i].cellX)) * 12 - cameraX,
							actors[i].cellY * 24 + ((attackTimers[i] - 1) * (node.row - actors[i].cellY)) * 12 - cameraY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Draws each decimal digit 12 px apart, taken from the number's string, so 305 uses frames 3,
	 * 0 and 5.
	 */
	public void drawScoreNumber(Graphics g, int x, int y, int value) {
		for (int i = 0; i < String.valueOf(value).length(); i++) {
			drawTiledFrame(g, x + 12 * i, y, 12, 10,
					Integer.parseInt(String.valueOf(value).substring(i, i + 1)),
					numberFont);
		}
	}

	/**
	 * Draws one cell; x is the row and y the column. Cells with bit 1 set are in an animated
	 * state: an item or empty cell with a countdown of 1 to 3 in bits 9 to 16 draws appear frame
	 * countdown+42. Painting itself lowers that countdown, and clears bit 1 once it reaches 0.
	 */
	private void paintTile(Graphics g, int x, int y) {
		int tile = tileMap[x][y];
		int index = extractBits(17, 24, tile);
		int kind = extractBits(25, 32, tile);

		if ((tile & 0x80000000) != 0) {
			if ((tile & 0x10000000) != 0) {
				if (kind != 0) {
					g.drawImage(stageImages[kind], -cameraX + y * tileWidth, -cameraY + x * tileHeight, Graphics.LEFT | Graphics.TOP);
				}
			}
			if ((index >= actionBase && index <= actionRush) || index == 0) {
				if (extractBits(9, 16, tile) <= 3 && extractBits(9, 16, tile) > 0) {
					g.drawImage(stageImages[extractBits(9, 16, tile) + 42], -cameraX + y * tileWidth, -cameraY + x * tileHeight, Graphics.LEFT | Graphics.TOP);
					// 65536 is one unit of the bits 9 to 16 field, so this lowers the countdown by
					// 1.
					tileMap[x][y] -= 65536;
					if (extractBits(9, 16, tileMap[x][y]) == 0) {
						tileMap[x][y] &= 0x7fffffff;
					}
				}
			} else if (index != 0) {
				// Objects 25 to 27 are drawn 3 px up and left. When bit 5 is set, timeImage is
				// added on top.
				if (index == 25 || index == 26 || index == 27) {
					g.drawImage(stageImages[index], -cameraX + y * tileWidth - 3, -cameraY + x * tileHeight - 3, Graphics.LEFT | Graphics.TOP);
					if (extractBits(5, 5, tile) == 1) {
						g.drawImage(timeImage, -cameraX + y * tileWidth - 3 + 7, -cameraY + x * tileHeight - 3 + 9, Graphics.LEFT | Graphics.TOP);
					}
				} else if (index == 10) {
					paintStackedTile(g, x, y);
				} else if (index == 11) {
					g.drawImage(stageImages[index], -cameraX + y * tileWidth, -cameraY + x * tileHeight - 12, Graphics.LEFT | Graphics.TOP);
				} else {
					// Other objects are drawn shifted by the offsets in bits 5 to 10 (x) and 11 to
					// 16 (y).
					g.drawImage(stageImages[index], -cameraX + y * tileWidth - extractBits(5, 10, tile), -cameraY + x * tileHeight - extractBits(11, 16, tile), Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			// Plain cells draw the ground first. A floating object bobs with animFrame, object 11
			// is raised 12 px, and other objects use the offset bits.
			g.drawImage(stageImages[kind], -cameraX + y * tileWidth, -cameraY + x * tileHeight, Graphics.LEFT | Graphics.TOP);

			if ((tile & 0x10000000) != 0) {
				if (index != 0) {
					g.drawImage(stageImages[index], -cameraX + y * tileWidth, -cameraY + x * tileHeight - 12 + animFrame, Graphics.LEFT | Graphics.TOP);
				}
			} else if (index == 11) {
				g.drawImage(stageImages[index], -cameraX + y * tileWidth, -cameraY + x * tileHeight - 12, Graphics.LEFT | Graphics.TOP);
			} else if (index != 0) {
				g.drawImage(stageImages[index], -cameraX + y * tileWidth - extractBits(5, 10, tile), -cameraY + x * tileHeight - extractBits(11, 16, tile), Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Steps a sliding object in a tile-10 cell with bit 5 set. Bits 9 to 10 give the direction and
	 * bits 6 to 8 a step count changed by one unit (16777216) per tick. Directions 0 and 1 count
	 * up and, at 4, clear bits 5 to 8 of the neighbouring cell and cut this cell to its ground
	 * byte. Directions 2 and 3 count down and, at 1, cut the neighbour to its ground byte and
	 * clear this cell's bits 5 to 8.
	 */
	private void updateTile(int row, int col) {
		int dir = extractBits(9, 10, tileMap[row][col]);

		if ((tileMap[row][col] & 0x8000000) != 0) {
			if (extractBits(6, 8, tileMap[row][col]) != 0) {
				if (dir == 0 || dir == 1) {
					tileMap[row][col] += 16777216;
					if (extractBits(6, 8, tileMap[row][col]) == 4) {
						// With Java's signed remainder, direction 0 picks (row, col-1) and
						// direction 1 picks (row-1, col). In the other branch direction 2 picks
						// (row, col-1) and direction 3 picks (row-1, col).
						tileMap[row + (dir - 2) % 2][col + (dir - 1) % 2] &= 0xf0ffffff;
						tileMap[row][col] &= 0xff;
					}
				} else {
					tileMap[row][col] -= 16777216;
					if (extractBits(6, 8, tileMap[row][col]) == 1) {
						tileMap[row - (dir - 2) % 2][col - (dir - 1) % 2] &= 0xff;
						tileMap[row][col] &= 0xf0ffffff;
					}
				}
			}
		}
	}

	/**
	 * Draws a tile-10 cell. With bit 5 set it draws the ground, then the object shifted length*6
	 * px: sideways for directions 0 and 2, upward for 1 and 3. A step count of 2 in direction 0
	 * shifts it 12 px left. Without bit 5 only the object is drawn, raised by bits 11 to 16.
	 */
	private void paintStackedTile(Graphics graphics, int row, int col) {
		int value = tileMap[row][col];
		int index = extractBits(9, 10, value);
		int length = extractBits(6, 8, value);
		int dim = extractBits(11, 16, value);

		if ((value & 0x08000000) != 0) {
			graphics.drawImage(stageImages[extractBits(25, 32, value)], -cameraX + col * tileWidth, -cameraY + row * tileHeight, Graphics.LEFT | Graphics.TOP);

			if (length != 0) {
				graphics.drawImage(stageImages[extractBits(17, 24, value)],
						-cameraX + col * tileWidth - Math.abs((index - 1) % 2) * (length * 6),
						-cameraY + row * tileHeight - dim - Math.abs((index - 2) % 2) * (length * 6),
						Graphics.LEFT | Graphics.TOP);
			}
		} else {
			graphics.drawImage(stageImages[extractBits(17, 24, value)],
					-cameraX + col * tileWidth, -cameraY + row * tileHeight - dim,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Cells outside the map count as occupied. An item cell is cut to its ground byte and reported
	 * free. A plain cell whose object is not 11 and not 28 to 33 is occupied only if an active
	 * actor stands on it, and free once any active actor has been checked. All other cells report
	 * occupied.
	 */
	public boolean isTileOccupied(int localY, int localX) {
		boolean solid = true;
		if (localY >= 0 && localY < mapRows) {
			if (localX >= 0 && localX < mapCols) {
				int data = extractBits(17, 24, tileMap[localY][localX]);
				if (data >= actionBase && data <= actionRush) {
					tileMap[localY][localX] &= 0xff;
					solid = false;
				} else if ((tileMap[localY][localX] & 0x80000000) == 0
						&& data != 11
						&& (data < 28 || data > 33)) {
					for (int i = 0; i < actors.length; i++) {
						if (actors[i].active) {
							if (actors[i].cellY == localY && actors[i].cellX == localX) {
								return true;
							}
							solid = false;
						}
					}
				}
			}
		}
		return solid;
	}

	/**
	 * Draws the wipe or loading overlay for the current transition phase in black, and for phase 2
	 * on the menu colour.
	 */
	public void paintOverlay(Graphics g) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		if (transition == 3) {
			// Style 0 draws 30 columns each transitionStep px wide, so the screen turns black at
			// step 8. Style 2 grows a grid of round squares, 16 px apart, from the top-left
			// corner.
			if (transitionStyle == 0) {
				for (int i = 0; i < screenWidth / 8; i++) {
					g.fillRect(i * 8, 0, transitionStep, screenHeight);
				}
			} else if (transitionStyle == 2) {
				for (int i = 0; i < transitionStep; i++) {
					for (int j = 0; j < transitionStep; j++) {
						g.fillRoundRect((i << 4) - ((transitionStep - i - j) >> 1),
								(j << 4) - ((transitionStep - i - j) >> 1),
								transitionStep - i - j, transitionStep - i - j,
								8, 8);
					}
				}
			}
		} else if (transition == 2) {
			g.setColor(0x6bbb);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// When the next screen is the battle, the loading screen shows the world and stage
			// label in place of the loading picture.
			if (nextScreen != 3) {
				g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) >> 1, 130, Graphics.TOP | Graphics.LEFT);
			} else {
				if (levelIds[levelIndex] / 10 == 1) {
					drawTiledFrame(g, (screenWidth >> 1) - 16, 130, 25, 13, 0, wordImage4);
					drawTiledFrame(g, (screenWidth >> 1) - 16 + 26, 130, 13, 13, levelIds[levelIndex] % 10 - 1, wordImage5);
				} else if (levelIds[levelIndex] / 10 == 2) {
					drawTiledFrame(g, (screenWidth >> 1) - 16, 130, 25, 13, 1, wordImage4);
					drawTiledFrame(g, (screenWidth >> 1) - 16 + 26, 130, 13, 13, levelIds[levelIndex] % 10 - 1, wordImage5);
				} else {
					drawTiledFrame(g, (screenWidth >> 1) - 16, 130, 25, 13, 2, wordImage4);
					drawTiledFrame(g, (screenWidth >> 1) - 16 + 26, 130, 13, 13, levelIds[levelIndex] % 10 - 1, wordImage5);
				}
			}

			drawSubImage(g, 20, screenHeight >> 1, 0, 0, 10, loadingImage1.getHeight(), loadingImage1);
			drawSubImage(g, 210, screenHeight >> 1, 37, 0, 10, loadingImage1.getHeight(), loadingImage1);

			for (int i = 0; i < 10; i++) {
				drawSubImage(g, 30 + i * 18, screenHeight >> 1, 10, 0, 18, loadingImage1.getHeight(), loadingImage1);
			}
			// One fill piece per two steps, so 11 pieces from step 19 onward, using the same
			// layout as paintLogo.
			if (transitionStep >= 0 && transitionStep < 19) {
				for (int j = 0; j < transitionStep / 2; j++) {
					g.drawImage(loadingImage2, 28 + j * 17, (screenHeight >> 1) + 8, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				for (int j = 0; j < 11; j++) {
					g.drawImage(loadingImage2, 28 + j * 17, (screenHeight >> 1) + 8, Graphics.TOP | Graphics.LEFT);
				}
			}

		} else if (transition == 1) {
			// Reverse of phase 3: stripes shrink as 8-transitionStep, and the round squares shrink
			// toward the bottom-right corner as 33-transitionStep.
			if (transitionStyle == 0) {
				for (int i = 0; i < screenWidth / 8; i++) {
					g.fillRect(i * 8, 0, 8 - transitionStep, screenHeight);
				}
			} else if (transitionStyle == 2) {
				for (int i = 0; i < 33 - transitionStep; i++) {
					for (int j = 0; j < 33 - transitionStep; j++) {
						g.fillRoundRect(screenWidth - (i << 4) - ((33 - transitionStep - i - j) >> 1),
								screenHeight - (j << 4) - ((33 - transitionStep - i - j) >> 1),
								33 - transitionStep - i - j,
								33 - transitionStep - i - j,
								8, 8);
					}
				}
			}
		}
	}

	public void drawOutlinedTextColor(Graphics g, String text, int x, int y, int shadowColor, int lineColor) {
		if (x == 999) {
			x = (screenWidth - font.stringWidth(text)) / 2;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(lineColor);

		g.drawString(text, x, y, 20);
	}

	/**
	 * Phase 3 skips clearing and screen drawing, so the closing bars go over what was last drawn.
	 * Layers are then stacked: screen, overlay, purchase dialog, then the pause screen on top of
	 * everything.
	 */
	protected void paint(Graphics g) {
		if (transition != 3) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (transition == 0 || transition == 1) {

			switch (screen) {
				case -1:
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// The splash shows the first logo up to tick 10 and the second logo up to tick
					// 29. After that it asks the sound question, with the two answers at the left
					// and right soft-key corners.
					if (introTimer <= 10) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
					} else if (introTimer < 30) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(logoImage2, (screenWidth - logoImage2.getWidth()) >> 1, (screenHeight - logoImage2.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
					} else {
						String question = soundQuestion;
						g.setColor(0xffffff);
						g.drawString(question, (screenWidth - font.stringWidth(question)) >> 1,
								100, Graphics.TOP | Graphics.LEFT);

						g.drawString("是", 0, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
						g.drawString("否", screenWidth - charWidth - 5, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					break;
				case 0:
					paintLogo(g);
					break;
				case 1:
					paintMenu(g);
					break;
				case 2:
					paintSelection(g);
					break;
				case 3:
					paintGame(g);
					break;
				default:
					break;
			}
		}

		if (transition != 0) {
			paintOverlay(g);
		}

		if (dialogOpen) {
			paintShop(g);
		}

		if (paused) {
			g.setColor(0x6bbb);
			g.fillRect(0, 0, screenWidth, screenHeight);

			drawBorder(g, kuangImage, 6, 31, viewWidth, viewHeight, borderColors);
			g.setColor(0x3898ee);
			g.fillRect(12, 37, viewWidth, viewHeight);
			g.setColor(0x6bbb);
			g.fillRect(0, screenHeight - 19, screenWidth, 19);

			drawOutlinedText(g, pauseTitle, 120 - charWidth * 2 - 1, 43 + ((63 - fontHeight) >> 1), 0, 0xfcf02b);

			drawFrame(g, panelImage, 22, 100, 184, 150, frameColors);
			drawPageText(g, 26, 105);

			drawFrame(g, panelImage, screenWidth - 62, screenHeight - 4 - 25 - 21, 38, 13, frameColors);
			drawTiledFrame(g, screenWidth - 56, screenHeight - 26 - 21, 37, 19, 1, wordImage3);
		}
	}

	/**
	 * Centres the player on the view, since both tests use the same threshold: cameraX becomes
	 * posX + frameWidth/2 - 120 and cameraY becomes posY + frameHeight/2 - 160. The result is then
	 * kept between the map limits. A map 360 px wide, for example, caps cameraX at 360 - (216 +
	 * 12) = 132.
	 */
	private void clampCamera() {
		if (actors[0].posX >= ((cameraX + screenWidth) - (actors[0].frameWidth / 2)) - 120) {
			cameraX = ((actors[0].posX - screenWidth) + (actors[0].frameWidth / 2)) + 120;
		} else if (actors[0].posX <= (cameraX - (actors[0].frameWidth / 2)) + 120) {
			cameraX = (actors[0].posX + (actors[0].frameWidth / 2)) - 120;
		}

		if (cameraX < cameraMinX) {
			cameraX = cameraMinX;
		} else if (cameraX > mapPixelW - (viewWidth - cameraMinX)) {
			cameraX = mapPixelW - (viewWidth - cameraMinX);
		}

		if (actors[0].posY <= (cameraY - (actors[0].frameHeight / 2)) + 160) {
			cameraY = (actors[0].posY + (actors[0].frameHeight / 2)) - 160;
		} else if (actors[0].posY >= ((cameraY + screenHeight) - (actors[0].frameHeight / 2)) - 160) {
			cameraY = ((actors[0].posY - screenHeight) + (actors[0].frameHeight / 2)) + 160;
		}

		if (cameraY < cameraMinY) {
			cameraY = cameraMinY;
		} else if (cameraY > mapPixelH - (viewHeight + 37)) {
			cameraY = mapPixelH - (viewHeight + 37);
		}
	}

	/**
	 * Exchange sort by lowerCell ascending, so paintGame can draw actors after their row. Among
	 * equal rows an actor in state 2 is moved behind the others, so it is drawn on top.
	 */
	private void sortActors() {
		for (int i = 0; i < actorCount; i++) {
			for (int j = i + 1; j < actorCount; j++) {
				if (actorsSorted[i].lowerCell > actorsSorted[j].lowerCell) {
					PlayerActor temp = actorsSorted[i];
					actorsSorted[i] = actorsSorted[j];
					actorsSorted[j] = temp;
				} else if (actorsSorted[i].lowerCell == actorsSorted[j].lowerCell) {
					if (actorsSorted[i].state == 2 && actorsSorted[j].state != 2) {
						PlayerActor temp = actorsSorted[i];
						actorsSorted[i] = actorsSorted[j];
						actorsSorted[j] = temp;
					}
				}
			}
		}
	}

	/**
	 * Updates every queued effect, then drops the first pendingEffectCount entries. Removing index
	 * 0 repeatedly works because Vector shifts the rest down after each removal.
	 */
	private void flushEffects() {
		for (int i = 0; i < pendingEffects.size(); i++) {
			FlameSpreader effect = (FlameSpreader) pendingEffects.elementAt(i);
			effect.update();
		}
		for (int i = 0; i < pendingEffectCount; i++) {
			pendingEffects.removeElementAt(0);
		}
		pendingEffectCount = 0;
	}

	/**
	 * Eased move with bounce. cameraTimer is a velocity that grows by delta each call and is added
	 * to value. On reaching the target, value snaps to it and the velocity is reversed less slope,
	 * or zeroed once no rebound remains. From 320 toward 274 with delta -1, speeds 1 to 10 carry
	 * it past 274 on the tenth call, and -(-10+100) leaves no rebound.
	 */
	private int moveTowards(int value, int target, int delta, int slope) {
		cameraTimer += delta;
		value += cameraTimer;
		if (delta > 0) {
			if (value >= target) {
				value = target;
				cameraTimer = -(cameraTimer - slope);
				if (cameraTimer >= 0) {
					cameraTimer = 0;
				}
			}
		} else {
			if (value <= target) {
				value = target;
				cameraTimer = -(cameraTimer + slope);
				if (cameraTimer <= 0) {
					cameraTimer = 0;
				}
			}
		}
		return value;
	}

	/**
	 * Handles menu keys for the current mainState. The title strip only takes keys after its bar
	 * and arrows have finished sliding in, which is when menuY is 274, cameraTimer 0 and
	 * menuArrowX 43.
	 */
	public void updateMenuInput() {

		switch (mainState) {
			case stateTitle:
				arrowDir = 0;
				if (menuY != 274) {
					menuY = moveTowards(menuY, 274, -1, 100);
				} else if (cameraTimer == 0 && menuArrowX == 43) {
					if (keyLeft == 1) {
						// Left from 6 lands on 5, which is stepped past to 4. Right from 4 lands
						// on 5 and becomes 6, so entry 5 is never selected from here.
						if (--menuItem < 0) {
							menuItem = 6;
						}

						if (menuItem == 5) {
							menuItem = 4;
						}

						arrowDir = 2;
					} else if (keyRight == 1) {
						if (++menuItem > 6) {
							menuItem = 0;
						}

						if (menuItem == 5) {
							menuItem = 6;
						}

						arrowDir = -2;
					} else if (keyOk == 1 || keyLeftSoft == 1) {
						if (menuItem == itemMode) {

							// Starting a game is allowed on the first run or once registered.
							// Otherwise the registration dialog (type 0) opens.
							if (!(vipRemaining <= 0) || firstRun) {
								nextScreen = 2;
								transition = 3;

							} else {
								startPurchase(0);
							}

						} else if (menuItem == 4) {
							try {
								// Menu item 4 asks the platform to open a fixed web address.
								// Failure is only printed.
								gameLoop.midlet.platformRequest("http://www.game.example");
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
							}
						} else if (menuItem == 5) {
							mainState = stateShop;
							wrapText(introText, dialogY, dialogLineSpacing);
						} else if (menuItem == 6) {
							screen = stateExit;
						} else if (menuItem == itemDefault) {
							mainState = stateMode;
							wrapText(helpText, dialogY, dialogLineSpacing);
						} else if (menuItem == 2) {
							mainState = 2;
							wrapText(creditsText, dialogY, dialogLineSpacing);
						} else {
							mainState = menuItem;
						}
					}
				} else {
					menuArrowX = moveTowards(menuArrowX, 43, 2, 3);
				}
				break;
			case stateMode:
			case 2:
				if (keySoft == 1) {
					mainState = stateTitle;
					arrowDir = 0;
				} else if (keyUp == 1) {
					scrollUp();
				} else if (keyDown == 1) {
					scrollDown();
				}
				break;
			case 3:
				arrowDir = 0;
				// Right soft leaves the sound page and drops the pending choice. OK stores it in
				// soundState, then restarts or stops the music to match.
				if (keySoft == 1) {
					mainState = stateTitle;
					introSeen = soundState;
				} else if (keyOk == 1 || keyLeftSoft == 1) {
					mainState = stateTitle;
					soundState = introSeen;
					introSeen = soundState;
					if (soundState) {
						sceneCtl.restartMusicLoop();
					} else {
						sceneCtl.stopAll();
					}
				} else {
					if (keyUp == 1) {
						introSeen = !introSeen;
						arrowDir = 3;
					} else if (keyDown == 1) {
						introSeen = !introSeen;
						arrowDir = 2;
					}
				}
				break;
			case stateScroll:
				arrowDir = 0;
				if (keyOk == 1 || keyLeftSoft == 1) {
					try {
						String url = "";
						if (menuSelect == 0) {
							// The address is read from the application property named by the key,
							// so the links are set in the descriptor and not in code.
							url = "Tj1Url";
						} else {
							url = "Tj2Url";
						}
						gameLoop.midlet.platformRequest(gameLoop.midlet.getAppProperty(url));
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
				} else if (keySoft == 1) {
					mainState = stateTitle;
					arrowDir = 0;
					menuSelect = 0;
				} else if (keyUp == 1) {
					scrollUp();
				} else if (keyDown == 1) {
					scrollDown();
				} else if (keyLeft == 1) {
					// The two pages wrap around, so left from 0 goes to 1. Each switch rewraps the
					// matching text and resets to its first page.
					menuSelect = --menuSelect < 0 ? 1 : menuSelect;
					if (menuSelect == 0) {
						wrapText(introText, dialogY, dialogLineSpacing);
					} else if (menuSelect == 1) {
						wrapText(aboutText, dialogY, dialogLineSpacing);
					}
					arrowDir = 2;
				} else if (keyRight == 1) {
					menuSelect = ++menuSelect > 1 ? 0 : menuSelect;
					if (menuSelect == 0) {
						wrapText(introText, dialogY, dialogLineSpacing);
					} else if (menuSelect == 1) {
						wrapText(aboutText, dialogY, dialogLineSpacing);
					}
					arrowDir = -2;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * One battle tick. It lands flying items, steps the animated tiles, then runs the gameState
	 * machine. Key flags are read here, so the player keys act once per press.
	 */
	public void updateGame() {

		for (int i = 0; i < attackTimers.length; i++) {
			if (attackTimers[i] != 0) {
				attackTimers[i]++;
				// On the third tick each target cell keeps its ground byte and gets the actor's
				// item as a floating object (bit 4), with no countdown.
				if (attackTimers[i] == 3) {
					for (int j = 0; j < actors[i].candidates.size(); j++) {
						PathNode node = (PathNode) actors[i].candidates.elementAt(j);
						tileMap[node.row][node.col] &= 0xff;
						tileMap[node.row][node.col] |= (actors[i].recentActions[j] << 8) | 0x10000000;
					}
					attackTimers[i] = 0;
				}
			}
		}

		// Same countdown as in paintTile for items that are appearing, and tile-10 cells advance
		// their sliding object.
		for (int world = 0; world < mapRows; world++) {
			for (int n = 0; n < mapCols; n++) {
				int tile = tileMap[world][n];
				int index = extractBits(17, 24, tile);
				int kind = extractBits(25, 32, tile);

				if ((tile & 0x80000000) != 0) {
					if ((index >= actionBase && index <= actionRush) || index == 0) {
						if (extractBits(9, 16, tile) <= 3 && extractBits(9, 16, tile) > 0) {
							tileMap[world][n] -= 65536;
							if (extractBits(9, 16, tileMap[world][n]) == 0) {
								tileMap[world][n] &= 0x7fffffff;
							}
						}
					} else if (index != 0) {
						if (index == 10) {
							updateTile(world, n);
						}
					}
				}

			}
		}

		switch (gameState) {
			case 0: {

				dialogFrame++;
				if (dialogFrame >= 8) {
					// The start banner slides up once it has blinked. Starting at velocity 50, it
					// passes 160, 130 and 60 and then snaps to -42, which moves every banner piece
					// to -42 and starts play.
					dialogOffsets[0] = moveTowards(dialogOffsets[0], -42, -40, 100);
					if (dialogOffsets[0] == -42) {
						for (int i = 1; i < dialogOffsets.length; i++) {
							dialogOffsets[i] = -42;
						}

						cameraTimer = 50;
						dialogFrame = 0;
						gameState = 1;
					}
				}
				break;
			}
			case 1: {
				timeLeft--;
				animFrame = ++animFrame > 3 ? 0 : animFrame;
				// All actors update before any interact, and effects run after both, then the draw
				// order and camera are refreshed.
				for (int i = 0; i < actors.length; i++) {
					actors[i].update();
					actors[i].interact();
				}

				flushEffects();
				sortActors();
				clampCamera();
				// On a win, a player in state 3 goes back to state 0. Its frame size is taken from
				// its sprite sheet (three frames wide) and its position re-centred against a 26×40
				// box, with the saved speed restored.
				if (playerCount == 0) {
					gameState = 2;
					sceneCtl.playWinEffect();
					if (actors[0].state == 3) {
						actors[0].counter = 0;
						actors[0].state = 0;
						actors[0].frameIndex = 0;
						actors[0].frameWidth = npcImages[actors[0].kind][0].getWidth() / 3;
						actors[0].frameHeight = npcImages[actors[0].kind][0].getHeight();
						actors[0].posX += 13 - (actors[0].frameWidth / 2);
						actors[0].hitOffsetX -= 13 - (actors[0].frameWidth / 2);
						actors[0].posY += 40 - actors[0].frameHeight;
						actors[0].hitOffsetY -= 40 - actors[0].frameHeight;
						actors[0].moveSpeed = actors[0].savedSpeed;
					}
				}
				// Checked after the win test, so running out of time or losing the player on the
				// same tick ends in the lose state.
				if (timeLeft == 0 || !actors[0].active) {
					gameState = 3;
					sceneCtl.playLoseEffect();
				}
				if (keyLeftSoft == 1) {
					gameState = 4;
					sceneCtl.stopAll();
				} else if (keySoft == 1) {
					gameState = 5;
					sceneCtl.stopAll();
					startPurchase(2);
				}
				break;
			}
			case 2: {
				// Win pieces drop one at a time toward y=150, each starting at velocity 50. After
				// 40 frames an unregistered game opens registration; otherwise the next level
				// (wrapping after 22) is unlocked, saved and loaded.
				if (dialogFrame <= 3) {
					dialogOffsets[dialogFrame] = moveTowards(dialogOffsets[dialogFrame], 150, 40, 100);
					if (dialogOffsets[dialogFrame] == 150) {
						cameraTimer = 50;
						dialogFrame++;
					}
				} else {
					dialogFrame++;
					if (dialogFrame > 40) {
						if (vipRemaining == 0) {
							startPurchase(0);
						} else {
							levelIndex++;
							if (levelIndex > 22) {
								levelIndex = 0;
							}
							if (levelIndex > unlockedLevel) {
								// unlockedLevel grows by one step at most and never beyond 22.
								unlockedLevel = ++unlockedLevel > 22 ? 22 : unlockedLevel;
							}
							saveData();
							nextScreen = 3;
							transition = 3;
						}
					}
				}
				break;
			}
			case 3: {
				if (dialogFrame <= 4) {
					dialogOffsets[dialogFrame] = moveTowards(dialogOffsets[dialogFrame], 150, 40, 100);
					if (dialogOffsets[dialogFrame] == 150) {
						cameraTimer = 50;
						dialogFrame++;
					}
				} else {
					dialogFrame++;
					if (dialogFrame > 40) {
						if (vipRemaining == 0) {
							startPurchase(0);
						} else {
							nextScreen = 1;
							transition = 3;
						}
					}

				}
				break;
			}
			case 4:
				if (keyUp == 1) {
					// The pause-menu cursor wraps over its four rows. OK resumes, opens help,
					// opens sound settings or quits to the menu, in that order.
					dialogFrame = --dialogFrame < 0 ? 3 : dialogFrame;
				} else if (keyDown == 1) {
					dialogFrame = ++dialogFrame > 3 ? 0 : dialogFrame;
				} else if (keyLeftSoft == 1) {
					gameState = 1;
					sceneCtl.playMusic(levelIds[levelIndex] / 10);
					sceneCtl.restartMusicLoop();
					dialogFrame = 0;
				} else if (keyOk == 1) {
					switch (dialogFrame) {
						case 0:
							gameState = 1;
							sceneCtl.playMusic(levelIds[levelIndex] / 10);
							sceneCtl.restartMusicLoop();
							dialogFrame = 0;
							break;
						case 1:
							gameState = 7;
							wrapText(helpText, dialogY, dialogLineSpacing);
							break;
						case 2:
							gameState = 6;
							break;
						case 3:
							nextScreen = 1;
							transition = 3;
							sceneCtl.stopAll();
							break;
						default:
							break;
					}
				}
				break;
			case 6:
				arrowDir = 0;
				if (keySoft == 1) {
					gameState = 4;
					introSeen = soundState;
				} else if (keyOk == 1 || keyLeftSoft == 1) {
					gameState = 4;
					soundState = introSeen;
					introSeen = soundState;
					if (soundState) {
						sceneCtl.restartMusicLoop();
					} else {
						sceneCtl.stopAll();
					}
				} else {
					if (keyUp == 1) {
						introSeen = !introSeen;
						arrowDir = 3;
					} else if (keyDown == 1) {
						introSeen = !introSeen;
						arrowDir = 2;
					}
				}
				break;
			case 7: {
				if (keySoft == 1) {
					gameState = 4;
				} else if (keyUp == 1) {
					scrollUp();
				} else if (keyDown == 1) {
					scrollDown();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Handles selection-screen keys and advances its blink, walk and strip counters. Key 0 cycles
	 * the focus, and back on page 0 it clears the partner so the grid starts over with the hero.
	 */
	public void updateSelection() {
		iconFrame = ++iconFrame > 2 ? 0 : iconFrame;
		wobbleFrame = ++wobbleFrame > 3 ? 0 : wobbleFrame;
		stripeOffset = stripeOffset + 4 > 413 ? 0 : stripeOffset + 4;

		if (keyNum0 == 1) {
			menuPage = ++menuPage > 2 ? 0 : menuPage;
			if (menuPage == 0) {
				menuCursorPane = 0;
				menuCursor = 0;
				backIndex = -1;
			}
		} else if (keyLeftSoft == 1) {
			// Starting needs a selected level within the unlocked range. The first start clears
			// firstRun and saves it, which turns on the paid gates used elsewhere.
			if (levelIndex <= unlockedLevel) {
				nextScreen = 3;
				transition = 3;
				if (firstRun) {
					firstRun = false;
					saveData();
				}
				sceneCtl.stopAll();
			}
		} else if (keySoft == 1) {
			nextScreen = 1;
			transition = 3;
		}

		switch (menuPage) {
			case 0:
				if (keyUp == 1) {
					// The grid is 2 rows of 3, so up and down move by 3 and wrap between rows (1
					// goes to 4 and back). Left and right step by 1 over 0 to 5. When picking the
					// partner, the hero's cell is skipped unless the hero is the random cell 4.
					menuCursor = (byte) (menuCursor - 3 < 0 ? menuCursor + 3 : menuCursor - 3);
					if (menuCursorPane == 1) {
						if (menuCursor == heroCursor) {
							if (heroCursor != 4) {
								menuCursor = (byte) (menuCursor + 3 > 5 ? menuCursor - 3 : menuCursor + 3);
							}
						}
					}
				} else if (keyLeft == 1) {
					menuCursor = --menuCursor < 0 ? 5 : menuCursor;
					if (menuCursorPane == 1) {
						if (menuCursor == heroCursor) {
							if (heroCursor != 4) {
								menuCursor = --menuCursor < 0 ? 5 : menuCursor;
							}
						}
					}
				} else if (keyDown == 1) {
					menuCursor = (byte) (menuCursor + 3 > 5 ? menuCursor - 3 : menuCursor + 3);
					if (menuCursorPane == 1) {
						if (menuCursor == heroCursor) {
							if (heroCursor != 4) {
								menuCursor = (byte) (menuCursor - 3 < 0 ? menuCursor + 3 : menuCursor - 3);
							}
						}
					}
				} else if (keyRight == 1) {
					menuCursor = ++menuCursor > 5 ? 0 : menuCursor;
					if (menuCursorPane == 1) {
						if (menuCursor == heroCursor) {
							if (heroCursor != 4) {
								menuCursor = ++menuCursor > 5 ? 0 : menuCursor;
							}
						}
					}
				} else if (keyOk == 1) {
					if (menuCursorPane == 0) {

						if (menuCursor == 5) {

							// Cell 5 can be taken on the first run or after purchase type 6.
							// Otherwise that purchase opens.
							if (!(helpEnabled && !firstRun)) {
								heroCursor = menuCursor;
								// Unless backIndex is 99, picking the hero moves on to the partner
								// pane with the cursor on the random cell 4.
								if (backIndex != 99) {
									menuCursor = 4;
									menuCursorPane = 1;
								} else {
									menuPage++;
									menuCursor = 0;
								}
							} else {
								startPurchase(6);
							}
						} else {
							heroCursor = menuCursor;
							if (backIndex != 99) {
								menuCursor = 4;
								menuCursorPane = 1;
							} else {
								menuPage++;
								menuCursor = 0;
							}
						}
					} else {
						// After the first run, choosing a partner needs purchase type 5 first. On
						// the first run, or once it is bought, the choice goes through and focus
						// moves to the level page.
						if (smsEnabled && !firstRun) {
							startPurchase(5);
						} else {
							if (menuCursor == 5) {

								if (!(helpEnabled && !firstRun)) {
									backIndex = menuCursor;
									menuCursor = 0;
									menuCursorPane = 0;
									menuPage++;
								} else {
									startPurchase(6);
								}
							} else {
								backIndex = menuCursor;
								menuCursor = 0;
								menuCursorPane = 0;
								menuPage++;
							}
						}
					}
				}
				break;
			case 1:
				arrowDir = 0;
				if (keyUp == 1) {
					// The level cursor wraps within 0 to unlockedLevel.
					levelIndex = --levelIndex < 0 ? unlockedLevel : levelIndex;
					arrowDir = 3;
				} else if (keyLeft == 1) {
				} else if (keyDown == 1) {
					levelIndex = ++levelIndex > unlockedLevel ? 0 : levelIndex;
					arrowDir = 2;
				} else if (keyRight == 1) {
				} else if (keyOk == 1) {
					menuPage++;
					menuCursorPane = 0;
					menuCursor = 0;
				}
				break;
			case 2:
				break;
			default:
				break;
		}

	}

	/**
	 * Kind for the random cell: a roll of 0 (1 in 100) gives kind 8, rolls 1 to 25, 26 to 50 and
	 * 51 to 75 give kinds 0, 1 and 2, and 76 to 99 (24 in 100) give kind 3.
	 */
	private int randomHeroKind() {
		int probability = randomInt(0, 99);
		int result;
		if (probability == 0) {
			result = 8;
		} else if (probability > 0 && probability <= 25) {
			result = 0;
		} else if (probability > 25 && probability <= 50) {
			result = 1;
		} else if (probability > 50 && probability <= 75) {
			result = 2;
		} else {
			result = 3;
		}
		return result;
	}

	/**
	 * Inclusive range, so randomInt(0, 3) is |nextInt()| % 4, a value from 0 to 3.
	 */
	public int randomInt(int low, int high) {
		return Math.abs(random.nextInt()) % Math.abs((high + 1) - low) + low;
	}

	/**
	 * Rolls 0 to 99 for an item. Ten rolls each give the items from actionBase to actionFirst, two
	 * give actionShield, one each the other five, and the remaining 63 leave action 0. The cell
	 * keeps its ground byte and gets bit 1, the float bit, an appear countdown of 3 and the item
	 * index.
	 */
	public void onFlameHit(int row, int col) {
		int rand = randomInt(0, 99);
		int action = 0;
		if (rand >= 0 && rand <= 9) {
			action = actionBase;
		} else if (rand >= 10 && rand <= 19) {
			action = actionSecond;
		} else if (rand >= 20 && rand <= 29) {
			action = actionFirst;
		} else if (rand >= 30 && rand <= 30) {
			action = actionSpray;
		} else if (rand >= 40 && rand <= 40) {
			action = actionHeal;
		} else if (rand >= 50 && rand <= 51) {
			action = actionShield;
		} else if (rand >= 60 && rand <= 60) {
			action = actionBoss;
		} else if (rand >= 70 && rand <= 70) {
			action = actionRandom;
		} else if (rand >= 80 && rand <= 80) {
			action = actionRush;
		}

		tileMap[row][col] &= 0xff;
		tileMap[row][col] |= 0x90030000 | (action << 8);
	}

	/**
	 * Applies a picked-up item to actor. Stats rise by 1, or speed by 2, each capped at the
	 * actor's own limit. Lives and ammo stop at 99 and are copied into the saved counters for side
	 * 0. The two mount items (actionRandom, actionRush) only act from state 0: they raise the
	 * sprite by 6 or 12 px, keep the old speed and set a fixed one.
	 */
	public void applyItem(PlayerActor actor, int action) {
		switch (action) {
			case actionBase:
				if (actor.state == 0) {
					// A mounted actor gets the speed boost in savedSpeed, so it applies once the
					// mount ends.
					actor.moveSpeed = (byte) ((actor.moveSpeed + 2 < actor.speedLimit) ? actor.moveSpeed + 2 : actor.speedLimit);
				} else {
					actor.savedSpeed = (byte) ((actor.savedSpeed + 2 < actor.speedLimit) ? actor.savedSpeed + 2 : actor.speedLimit);
				}
				break;
			case actionSecond:
				actor.bombLimit = (byte) ((actor.bombLimit + 1 < actor.bombPoolSize) ? actor.bombLimit + 1 : actor.bombPoolSize);
				actor.bulletsLeft = (byte) ((actor.bulletsLeft + 1 < actor.bombPoolSize) ? actor.bulletsLeft + 1 : actor.bombPoolSize);
				break;
			case actionFirst:
				actor.blastRange = (byte) ((actor.blastRange + 1 < actor.rangeLimit) ? actor.blastRange + 1 : actor.rangeLimit);
				break;
			case actionSpray:
				actor.actionCount = randomInt(1, 2);
				actor.actionTimer = 100;
				break;
			case actionHeal:
				actor.lives = (++actor.lives >= 99) ? 99 : actor.lives;
				if (actor.side == 0) {
					goldCount = actor.lives;
				}
				break;
			case actionShield:
				actor.canPushBombs = true;
				break;
			case actionBoss:
				actor.ammo = (++actor.ammo >= 99) ? 99 : actor.ammo;
				if (actor.side == 0) {
					vipCount = actor.ammo;
				}
				break;
			case actionRandom:
				if (actor.state == 0) {
					actor.state = 1;
					actor.posY -= 6;
					actor.hitOffsetY += 6;
					actor.frameHeight += 6;
					actor.savedSpeed = actor.moveSpeed;
					actor.moveSpeed = 6;
					actor.turnPending = true;
				}
				break;
			case actionRush:
				if (actor.state == 0) {
					actor.state = 2;
					actor.posY -= 12;
					actor.hitOffsetY += 12;
					actor.frameHeight += 12;
					actor.savedSpeed = actor.moveSpeed;
					actor.moveSpeed = 12;
					actor.turnPending = true;
				}
				break;
			default:
				break;
		}
	}

	// Returns bits start..end of value, bit 1 being the most significant one
	public static int extractBits(int start, int end, int value) {
		if (start == 1) {
			return (value >>> (32 - end));
		} else if (start <= 0) {
			return 0;
		} else {
			return ((value >> (32 - end)) ^ (value >> (32 - start + 1)) << (end - start + 1));
		}
	}

	/**
	 * Keeps only the ground byte of the cell and ORs in toSet. The second argument is used as the
	 * outer (row) index of tileMap.
	 */
	public static void setTileBits(int row, int col, int toSet) {
		tileMap[col][row] &= 0xff;
		tileMap[col][row] |= toSet;
	}

	public void showGame() {
		display.setCurrent(this);
	}

	/**
	 * Digits, '#' and '*' pass through as raw codes, which equal the Canvas KEY_NUM constants.
	 * Codes -6 and -7 pass through as the soft keys. Any other key becomes its game action, so the
	 * arrow keys and 2/4/6/8/5 reach the same cases.
	 */
	private final int mapKey(int keyCode) {

		if ((keyCode < '0' || keyCode > '9')
				&& keyCode != '#'
				&& keyCode != '*') {
			if (keyCode == -6 || keyCode == -7) {
				return keyCode;
			}
			return getGameAction(keyCode);
		} else {
			return keyCode;
		}
	}

	/**
	 * Clears only the one-shot flags, so keys still held keep their keyHeld* state.
	 */
	public void resetKeys() {
		keyAny = 0;
		keyUp = 0;
		keyDown = 0;
		keyLeft = 0;
		keyRight = 0;
		keyOk = 0;
		keyLeftSoft = 0;
		keySoft = 0;
		keyPound = 0;
		keyNum3 = 0;
		keyNum0 = 0;
		keyNum5 = 0;
		keyStar = 0;
		keyNum1 = 0;
	}

	/**
	 * Sets a one-shot flag for the menus and, for movement and OK, also a held flag for continuous
	 * input.
	 */
	protected void keyPressed(int code) {
		switch (mapKey(code)) {
			case -7:
				keySoft = 1;
				keyHeldSoft = 1;
				break;

			case -6:
				keyLeftSoft = 1;
				keyHeldLeftSoft = 1;
				break;

			case UP:
			case Canvas.KEY_NUM2:
				keyUp = 1;
				keyHeldUp = 1;
				break;

			case LEFT:
			case Canvas.KEY_NUM4:
				keyLeft = 1;
				keyHeldLeft = 1;
				break;

			case RIGHT:
			case Canvas.KEY_NUM6:
				keyRight = 1;
				keyHeldRight = 1;
				break;

			case DOWN:
			case Canvas.KEY_NUM8:
				keyDown = 1;
				keyHeldDown = 1;
				break;

			case FIRE:
			case Canvas.KEY_NUM5:
				keyOk = 1;
				keyHeldOk = 1;
				break;

			case KEY_POUND:
				keyPound = 1;
				break;

			case KEY_STAR:
				keyStar = 1;
				break;

			case Canvas.KEY_NUM0:
				keyNum0 = 1;
				break;

			case Canvas.KEY_NUM1:
				keyNum1 = 1;
				break;

			case Canvas.KEY_NUM3:
				keyNum3 = 1;
				break;

			default:
				break;
		}
	}

	/**
	 * Clears held flags. In battle, releasing a direction also sets turnPending on the player.
	 */
	protected void keyReleased(int code) {
		switch (mapKey(code)) {
			case UP:
			case Canvas.KEY_NUM2:
				keyHeldUp = 0;
				if (screen == stateGame) {
					actors[0].turnPending = true;
				}
				break;
			case LEFT:
			case Canvas.KEY_NUM4:
				keyHeldLeft = 0;
				if (screen == stateGame) {
					actors[0].turnPending = true;
				}
				break;
			case RIGHT:
			case Canvas.KEY_NUM6:
				keyHeldRight = 0;
				if (screen == stateGame) {
					actors[0].turnPending = true;
				}
				break;
			case DOWN:
			case Canvas.KEY_NUM8:
				keyHeldDown = 0;
				if (screen == stateGame) {
					actors[0].turnPending = true;
				}
				break;
			case FIRE:
				keyHeldOk = 0;
				break;
			case 21:
				keyHeldLeftSoft = 0;
				break;
			case 22:
				keyHeldSoft = 0;
				break;
			case Canvas.KEY_NUM5:
				keyHeldOk = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * On return to the foreground it decides whether to stay paused. Battle menus, the shop, the
	 * help and sound pages, and the open registration dialog resume at once. Other battle or menu
	 * states rewrap the pause text and stay paused. All key state is then cleared, so keys pressed
	 * while hidden don't act.
	 */
	public void showNotify() {
		visible = true;
		if (screen == 3) {
			if ((gameState == 5) || (gameState == 4)
					|| (gameState == 7) || (gameState == 6)
					|| (dialogOpen && (purchaseType == 0))) {
				paused = false;
			} else {
				wrapText(pauseText, 140, dialogFontSize);
			}
		} else if (screen == 6 || screen == 5) {
			paused = false;
		} else if (screen != -1 && screen != 0) {
			if (!dialogOpen) {
				wrapText(pauseText, 140, dialogFontSize);
				if ((transition != 0) && (transition != 1)) {
					if ((screen != 1) && (nextScreen != 1)) {
						if (screen == 2) {

						}
					}
				}
			} else {
				paused = false;
			}
		} else {
			paused = false;
		}
		resetKeys();
		keyHeldUp = 0;
		keyHeldDown = 0;
		keyHeldLeft = 0;
		keyHeldRight = 0;
		keyHeldOk = 0;
		keyHeldOk2 = 0;
		keyHeldFire = 0;
		keyCounter = 0;
		keyHeldExtra2 = 0;
		keyHeldExtra = 0;
	}

	public void hideNotify() {
		if (visible) {
			pauseGame();
		}
	}

	/**
	 * Stops sound, clears all key state and sets paused. The current text is saved only on the
	 * first pause, so pausing twice keeps the original.
	 */
	public void pauseGame() {
		visible = true;
		sceneCtl.stopAll();
		if (!paused) {
			savedText = text;
		}
		paused = true;
		resetKeys();
		keyHeldUp = 0;
		keyHeldDown = 0;
		keyHeldLeft = 0;
		keyHeldRight = 0;
		keyHeldOk = 0;
		keyHeldOk2 = 0;
		keyHeldFire = 0;
		keyCounter = 0;
		keyHeldExtra2 = 0;
		keyHeldExtra = 0;
	}

	/**
	 * Sets defaults first (every level unlocked, first run, unregistered, 5 of each item), then
	 * reads the first record if one exists. Record layout: int, 2 bytes, 3 booleans, 3 ints, 21
	 * bytes in all. An exception is printed and keeps whatever was set up to that point.
	 */
	public void loadData() {

		try {
			RecordStore rs = RecordStore.openRecordStore("bnbsave", true);
			RecordEnumeration en = rs.enumerateRecords(null, null, true);

			unlockedLevel = 22;
			levelIndex = 0;
			firstRun = true;
			smsEnabled = true;
			helpEnabled = true;
			vipRemaining = 0;

			goldCount = 5;
			vipCount = 5;

			if (en.hasNextElement()) {
				int temp = en.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(temp));
				DataInputStream dis = new DataInputStream(bais);
				vipRemaining = dis.readInt();
				unlockedLevel = dis.readByte();
				levelIndex = dis.readByte();
				firstRun = dis.readBoolean();
				smsEnabled = dis.readBoolean();
				helpEnabled = dis.readBoolean();
				goldCount = dis.readInt();
				vipCount = dis.readInt();
				smsSentCount = dis.readInt();
			}
			en.destroy();
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in loadRmsData--" + e.toString());
		}
	}

	/**
	 * Writes the fields in the same order loadData reads them, replacing the first record or
	 * adding one if the store is empty. Any change to one must be matched in the other.
	 */
	public void saveData() {

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(vipRemaining);
			dos.writeByte(unlockedLevel);
			dos.writeByte(levelIndex);
			dos.writeBoolean(firstRun);
			dos.writeBoolean(smsEnabled);
			dos.writeBoolean(helpEnabled);
			dos.writeInt(goldCount);
			dos.writeInt(vipCount);
			dos.writeInt(smsSentCount);

			byte record[] = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("bnbsave", true);
			RecordEnumeration em = rs.enumerateRecords(null, null, true);
			em.reset();
			if (em.hasNextElement()) {
				rs.setRecord(em.nextRecordId(), record, 0, record.length);
			} else {
				rs.addRecord(record, 0, record.length);
			}
			em.destroy();
			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println("error in storeData--" + e.toString());
		}
	}

	/**
	 * Handles dialog keys for the open purchase. Confirming is only allowed from the last page of
	 * the text, so the whole offer has to be scrolled through. Up and down scroll the text at
	 * every step.
	 */
	void handleShop() {
		if (dialogOpen) {
			switch (dialogStep) {
				case 0:
					if (keyLeftSoft == 1 && pageIndex == lastLineIndex / linesPerPage) {
						if (!purchaseBlocked) {
							switch (purchaseType) {
								// Each type picks a payment code; sendSms only stores the
								// resulting numbers for checkSms.
								case 0:
									sendSms("01", "PAYCODE_0", 4);
									break;
								case 1:
									sendSms("02", "PAYCODE_0", 2);
									break;
								case 2:
									sendSms("03", "PAYCODE_1", 2);
									break;
								case 3:
									sendSms("03", "PAYCODE_2", 2);
									break;
								case 4:
									sendSms("03", "PAYCODE_0", 2);
									break;
								case 5:
									sendSms("08", "PAYCODE_3", 2);
									break;
								case 6:
									sendSms("08", "PAYCODE_4", 2);
									break;
								default:
									break;
							}

							System.out.println(smsSender);
							System.out.println(smsNumber);

							if (purchaseType == 0) {
								wrapText("正在发送第" + smsSentCount + "条短信", dialogX, dialogFontSize);
							}

							// Registration needs two messages. The first success goes to step 1,
							// counts and saves it; the second, or any other type, applies the
							// purchase.
							if (checkSms(smsSender, smsNumber)) {
								if (purchaseType == 0
										&& smsSentCount != 2) {
									dialogStep = 1;
									wrapText("已发送1条，还需发送1条,继续发送？", dialogX, dialogFontSize);
									smsSentCount++;
									saveData();
								} else {
									applyPurchase();
									dialogStep = 2;
									// The message wrapped by applyPurchase is replaced here by
									// purchaseMessages[1].
									wrapText(purchaseMessages[dialogStep - 1], dialogX, dialogFontSize);
								}
							} else {
								dialogStep = 3;
								wrapText(purchaseMessages[dialogStep - 1], dialogX, dialogFontSize);
							}
						}
					} else if (keySoft == 1) {
						closeDialog();
						if (purchaseType == 0 && screen == 3) {
							transition = 3;
							nextScreen = 1;
							sceneCtl.stopAll();
							if (purchaseType == 0) {
								levelIndex = 0;
							}
						}
					}
					break;
				case 1:
					if (keyLeftSoft == 1) {
						if (checkSms(smsSender, smsNumber)) {
							applyPurchase();
							dialogStep = 2;
							wrapText(purchaseMessages[dialogStep - 1], dialogX, dialogFontSize);
						} else {
							dialogStep = 3;
							wrapText(purchaseMessages[dialogStep - 1], dialogX, dialogFontSize);
						}
					} else if (keySoft == 1) {
						// Declining the second message reopens the offer, which now shows the
						// second-message text because smsSentCount is 2.
						startPurchase(purchaseType);
					}
					break;
				case 2:
					if (keySoft == 1) {
						closeDialog();
						// After a successful registration the selection screen opens.
						if (purchaseType == 0) {
							nextScreen = 2;
							transition = 3;
						}
					}
					break;
				case 3:
					if (keySoft == 1) {
						startPurchase(purchaseType);
					}
					break;
				default:
					break;
			}

			if (keyUp == 1) {
				scrollUp();
			} else if (keyDown == 1) {
				scrollDown();
			}
		}
	}

	/**
	 * Draws the purchase dialog. Outside battle, or for registration, it first paints its own
	 * frame and background, with a title or item picture. The confirm button shows only on the
	 * last page of an offer that is not blocked.
	 */
	void paintShop(Graphics g) {
		if (screen != stateGame || (purchaseType == 0)) {
			g.setColor(0x6bbb);
			g.fillRect(0, 0, screenWidth, 31);
			g.fillRect(0, 31, 6, screenHeight - 40);
			g.fillRect(screenWidth - 6, 31, 6, screenHeight - 40);
			g.fillRect(0, screenHeight - 19, screenWidth, 19);

			drawBorder(g, kuangImage, 6, 31, viewWidth, viewHeight, borderColors);
			g.setColor(0x3898ee);
			g.fillRect(12, 37, viewWidth, viewHeight);

			if (purchaseType == 0) {
				drawOutlinedText(g, registerTitle, 120 - charWidth * 2, 43 + ((63 - fontHeight) >> 1), 0, 0xfcf02b);
			} else if (purchaseType == 5) {
				drawFrame(g, panelImage, 102, 57, 24, 24, frameColors);
				g.drawImage(friendImage, 102 + ((36 - friendImage.getWidth()) >> 1), 57 + ((36 - friendImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
			} else if (purchaseType == 6) {
				drawFrame(g, panelImage, 102, 57, 24, 24, frameColors);
				g.drawImage(pirateHead, 102 + ((36 - pirateHead.getWidth()) >> 1), 57 + ((36 - pirateHead.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		drawFrame(g, panelImage, 22, 100, 184, 150, frameColors);
		drawPageText(g, 26, 105);

		if (lastLineIndex >= linesPerPage) {
			drawArrow(g, 207, 165, scrollFrame / 2);
			drawArrow(g, 207, 181, 2 + (scrollFrame % 2));
		}

		if (dialogStep == 0 || dialogStep == 1) {
			if (pageIndex == lastLineIndex / linesPerPage) {
				if (!purchaseBlocked) {
					drawFrame(g, panelImage, 12, screenHeight - 29 - 21, 38, 13, frameColors);
					if (purchaseType == 0 && dialogStep == 0) {
						drawTiledFrame(g, 18, screenHeight - 26 - 21, 37, 19, 2, wordImage3);
					} else {
						drawTiledFrame(g, 18, screenHeight - 26 - 21, 37, 19, 0, wordImage3);
					}
				}
			}
		}

		drawFrame(g, panelImage, screenWidth - 62, screenHeight - 4 - 25 - 21, 38, 13, frameColors);
		drawTiledFrame(g, screenWidth - 56, screenHeight - 26 - 21, 37, 19, 1, wordImage3);

	}

	/**
	 * Opens the dialog for type. In battle it first blocks offers that don't apply: ammo or lives
	 * already at 90 or more, since 10 more would pass 99, or a feature already active. Blocked
	 * offers show a notice instead of their description. Outside battle it stops the music and
	 * shows the description with no checks.
	 */
	void startPurchase(int type) {
		dialogOpen = true;
		dialogStep = 0;
		purchaseType = type;
		purchaseBlocked = false;

		if (screen == stateGame) {
			switch (purchaseType) {
				case 2:
					if (actors[0].ammo >= 90) {
						purchaseBlocked = true;
						wrapText(enoughMessage, dialogX, dialogFontSize);
					}
					break;
				case 3:
					if (actors[0].lives >= 90) {
						purchaseBlocked = true;
						wrapText(enoughMessage, dialogX, dialogFontSize);
					} else {
						wrapText(purchaseDescriptions[purchaseType], dialogX, dialogFontSize);
					}
					break;
				case 4:
					if (itemActivated) {
						purchaseBlocked = true;
						wrapText(alreadyActive, dialogX, dialogFontSize);
					}
					break;
				case 5:
					if (!smsEnabled) {
						purchaseBlocked = true;
						wrapText(alreadyActive, dialogX, dialogFontSize);
					}
					break;
				case 6:
					if (!helpEnabled) {
						purchaseBlocked = true;
						wrapText(alreadyActive, dialogX, dialogFontSize);
					}
					break;
				default:
					break;
			}

			if (!purchaseBlocked) {
				// The second half of a two-message registration gets its own text stating that one
				// message has already been sent.
				if ((purchaseType == 0) && (smsSentCount == 2)) {
					wrapText("一次性激活游戏，现在注册还可获得额外道具赠送和多张地图大礼，需支付信息费4元，需发送2条短信，已发送1条，还需发送1条，2元/条(不含通信费)，是否支付？", dialogX, dialogFontSize);
				} else {
					wrapText(purchaseDescriptions[purchaseType], dialogX, dialogFontSize);
				}
			}

		} else {
			sceneCtl.stopAll();
			if ((purchaseType == 0) && (smsSentCount == 2)) {
				wrapText("一次性激活游戏，现在注册还可获得额外道具赠送和多张地图大礼，需支付信息费4元，需发送2条短信，已发送1条，还需发送1条，2元/条(不含通信费)，是否支付？", dialogX, dialogFontSize);
			} else {
				wrapText(purchaseDescriptions[purchaseType], dialogX, dialogFontSize);
			}
		}
	}

	/**
	 * Outside battle it restarts the menu music, which startPurchase had stopped.
	 */
	void closeDialog() {

		if (screen != stateGame) {
			sceneCtl.playMusic(0);
			sceneCtl.startMusicLoop();
		}
		dialogOpen = false;
	}

	/**
	 * Grants what type buys, saves at once, wraps a result message and moves to step 2.
	 * Registration adds 5 of each item, a revive resets the player with a stun timer of 30, and
	 * the maximum item sets speed, bombs and range to their limits.
	 */
	void applyPurchase() {
		switch (purchaseType) {
			case 0:
				vipRemaining = 1;
				vipCount += 5;
				goldCount += 5;
				break;
			case 1:
				actors[0].reset();
				actors[0].stunTimer = 30;
				break;
			case 2:
				actors[0].ammo += 10;
				vipCount += 10;
				break;
			case 3:
				actors[0].lives += 10;
				goldCount += 10;
				break;
			case 4:
				actors[0].bombLimit = actors[0].bombPoolSize;
				actors[0].blastRange = actors[0].rangeLimit;
				actors[0].moveSpeed = actors[0].speedLimit;
				itemActivated = true;
				break;
			case 5:
				smsEnabled = false;
				break;
			case 6:
				helpEnabled = false;
				break;
			default:
				break;
		}
		saveData();
		if (dialogStep == 1) {
			wrapText(purchaseMessages[0], dialogX, dialogFontSize);
		} else {
			if (purchaseType == 0) {
				wrapText(registerSending, dialogX, dialogFontSize);
			} else if (purchaseType == 1) {
				wrapText(activateOkMessage, dialogX, dialogFontSize);
			} else {
				wrapText(buyOkMessage, dialogX, dialogFontSize);
			}
		}
		dialogStep = 2;
	}

	/**
	 * Reports every send as delivered, so handleShop only reaches step 3 if this returns false.
	 */
	public boolean checkSms(String sender, String dest) {
		return true;
	}

	/**
	 * Only stores phone as smsNumber and a fixed smsSender, which handleShop prints and passes to
	 * checkSms.
	 */
	public void sendSms(String action, String phone, int fee) {
		smsNumber = phone;
		smsSender = "106600000";
	}
}
