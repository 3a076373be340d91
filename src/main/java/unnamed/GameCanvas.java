/*
 * Runs the whole game on one canvas. A loop thread started by the constructor handles input in
 * updateScreen, advances state in tickLogic and then repaints through paintScreen about every 60
 * ms. Screens are integer ids: goTo stores the target, its arguments and a set of load flag bits,
 * and finishLoading, driven from tickLogic, stops music, releases the screen being left and runs
 * the target's setup before switching. Pause, modal messages, fades and banners are checked ahead
 * of the per-screen switch, so they hold back the screen beneath them and are painted over it.
 * Map, tile, sprite, animation, music and image data live in static fields filled from indexed
 * resource archives through openStream, and progress is kept in a record store by saveGame and
 * loadGame.
 */
package unnamed;

import j2me.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class is both the Runnable for the game loop and the listener for the music players. Other
 * code reaches the one instance through getInstance, and most game state is static so the static
 * helpers below can use it without a reference.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, PlayerListener
{
	/**
	 * Used by openUrl for platformRequest and by run to quit once the loop ends.
	 */
	public GameMidlet midlet;
	/**
	 * hideNotify sets this only while on screen 10 or 20; while set, the three dispatchers go
	 * straight to the pause handlers, and resumeGame clears it.
	 */
	public boolean paused;
	/**
	 * Ends the loop in run; after the loop the current player is closed and the midlet quits.
	 */
	public boolean quitting;
	
	/**
	 * These two flags choose which branch startSaveSlots takes; startGame clears both.
	 */
	public boolean loadRequested;
	public boolean newGame;
	
	/**
	 * When endBanner runs with this set, it sends the game to the menu and clears it.
	 */
	public boolean pendingExit;
	
	/**
	 * Checked first in updateGame, which then moves to the splash screen 34 and clears it.
	 */
	public boolean gameOver; 

	public static Font defaultFont;
	public static Font textFont;
	/**
	 * Width of one CJK glyph in textFont; used to size boxes that hold a known number of
	 * characters.
	 */
	public static final int cjkWidth;
	/**
	 * When the glyph is square, lineHeight is the width plus 2 so lines get a gap; for example a
	 * 12x12 glyph gives 14, while a font 12 wide and 15 high gives 15.
	 */
	public static final int lineHeight;
	
	public Actor logo;

	/**
	 * Saved by showExitConfirm so the "no" answer on screen 100 can go back to it.
	 */
	public int prevScreen;
	/**
	 * Changed by finishLoading at the end of a load, and directly by showExitConfirm,
	 * showReturnConfirm and the prompt on screen 100, which skip loading.
	 */
	private int screen;
	/**
	 * Set by goTo to the screen being left; finishLoading releases it when flag bit 2 is set, and
	 * updateHelp returns to it.
	 */
	public int returnScreen;
	private int pendingScreen;
	/**
	 * Arguments passed to goTo; tickRating reads four of them (Integer slot, Integer stage,
	 * Integer string index, Boolean) when it saves.
	 */
	private Object[] pendingArgs;
	/**
	 * Reset to 0 by goTo; screen 102 uses 0 to mean its logo is not created yet, and the rating
	 * screen uses it as a tick counter.
	 */
	public static int screenTicks;

	/**
	 * Bits read by goTo and finishLoading: 1 loads on a progress thread, 2 releases the previous
	 * screen, 4 runs the target's setup, 8 stops music. For example 7 is thread, release and
	 * setup, 0xE is release, setup and stop, and 0xF is all four.
	 */
	public int loadFlags;
	/**
	 * False until finishLoading has done its one-time work for the current load.
	 */
	public boolean loadStarted;
	/**
	 * While true, input is ignored and tickLogic calls finishLoading instead of the screen logic.
	 */
	public boolean loading;
	public boolean threaded;
	/**
	 * loadProgress rises toward loadTotal in steps of loadStep; the bar in paintLoading is drawn
	 * as a fraction of loadTotal.
	 */
	public int loadProgress = 0;
	public int loadStep = 1;
	public static int loadTotal = 300;
	/**
	 * Updated by the progress thread if set; resetScene clears it after each load.
	 */
	public Actor loadingSprite;

	/**
	 * Image cache indices for the three intro phases painted by paintIntro.
	 */
	public static final int[] introImageIds = new int[] { 8, 10, 4 };
	/**
	 * Frames spent on the intro; past 90 countIntro moves on to the menu.
	 */
	public int introCounter;

	//menu
	public int menuIndex;	
	/**
	 * Rectangle painted black behind the sound label on the menu.
	 */
	public int soundBoxX = 45;// 左上角 x
	public int soundBoxY = 140;// 左上角 y
	public int soundBoxW = 90;// 宽度
	public int soundBoxH = 40;// 高度
	/**
	 * Set by updateGame after the last enemy has been down for 20 ticks.
	 */
	public static boolean victory;
	
	/**
	 * updateMenu and paintMenu match these entries by their text, not by index, so a changed entry
	 * text must be changed in those comparisons too.
	 */
	public static final String[] menuItems = { 
		"\u5f00\u59cb\u6e38\u620f", 
		"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
		"\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f",
		"\u9000\u51fa\u6e38\u620f" };

	public static final int menuCount;

	static {
		// The font returned here is discarded; the fonts used for drawing come from
		// getDefaultFont.
		Font.getFont(0, 0, 8);
		defaultFont = Font.getDefaultFont();
		textFont = defaultFont;

		cjkWidth = textFont.charWidth('\u4e2d');
		lineHeight = cjkWidth == textFont.getHeight() ? cjkWidth + 2 : (textFont.getHeight());

		 menuCount = menuItems.length;
	}
	//帮助页
	public static String[] helpTitles = { "<\u6e38\u620f\u7b80\u4ecb>", "<\u64cd\u4f5c\u8bf4\u660e>" };
	public static String emptyText = "";

	/**
	 * A '^' inside these texts marks a forced line break for TextUtil.wrap, as in the other
	 * wrapped texts.
	 */
	public static String[] helpTexts = { "^\u4e5d\u5dde\u4e71\u4e16\u60ca\u5929\u5de8\u53d8\uff0c\u66fe\u7ecf\u7684\u4e24\u5927\u5bb6\u65cf\u8bf8\u845b\u5bb6\u4e0e\u53f8\u9a6c\u5bb6\u56e0\u6218\u4e71\u800c\u8870\u843d\u3002\u8bf8\u845b\u5bb6\u7684\u540e\u4eba\u201c\u8bf8\u845b\u98ce\u201d\u4e0e\u53f8\u9a6c\u5bb6\u7684\u540e\u4eba\u201c\u53f8\u9a6c\u4e91\u201d\u5171\u540c\u62dc\u5728\u4e86\u6b66\u672f\u5927\u5bb6\u201c\u5929\u4e0b\u201d\u7684\u95e8\u4e0b\u3002\u7ecf\u5386\u4e86\u957f\u671f\u6218\u4e71\uff0c\u767e\u59d3\u9971\u53d7\u6218\u4e89\u4e4b\u82e6\uff0c\u800c\u8bf8\u845b\u98ce\u4e0e\u53f8\u9a6c\u4e91\u4e5f\u5728\u6218\u4e71\u4e2d\u6210\u957f\u4e86\u8d77\u6765\u3002\u6218\u4e71\u7ed3\u675f\u540e\uff0c\u4e24\u4eba\u7684\u5e08\u7236\u201c\u5929\u4e0b\u201d\u884c\u8e2a\u4e0d\u660e\uff0c\u4e3b\u89d2\u8bf8\u845b\u98ce\u4e0e\u5e08\u5f1f\u53f8\u9a6c\u4e91\u4e3a\u4e86\u5bfb\u627e\u5e08\u7236\u5b9a\u5c45\u5728\u4e86\u6e05\u6e90\u6751\u3002\u5c31\u5728\u5e08\u7236\u5931\u8e2a\u4e4b\u540e\uff0c\u6c5f\u6e56\u4e0a\u7a81\u7136\u51fa\u73b0\u4e86\u4e00\u4e2a\u53eb\u201c\u51a5\u201d\u7684\u7ec4\u7ec7\uff0c\u5230\u5904\u70e7\u6740\u63a0\u593a\uff0c\u4e3a\u7978\u4eba\u95f4\u3002\u968f\u540e\uff0c\u56e0\u4e3a\u527f\u706d\u9752\u9f99\u5c71\u4e8b\u4ef6\uff0c\u5e08\u5f1f\u53f8\u9a6c\u4e91\u4e5f\u884c\u8e2a\u4e0d\u660e\uff0c\u4e3a\u4e86\u5bfb\u627e\u5e08\u5f1f\u7684\u4e0b\u843d\u53ca\u89e3\u5f00\u201c\u51a5\u201d\u7ec4\u7ec7\u80cc\u540e\u7684\u771f\u76f8\uff0c\u8bf8\u845b\u98ce\u8e0f\u4e0a\u4e86\u5192\u9669\u4e4b\u65c5\u3002^^^",
			"\u6309\u6570\u5b57\u952e\u201c2\u201d\u201c4\u201d\u201c6\u201d\u201c8\u201d\u6216\u65b9\u5411\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9\u3002^\u6309\u6570\u5b57\u952e\u201c5\u201d\u6216\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb\u3001\u786e\u8ba4\u3001\u5bf9\u8bdd\u3002^\u6309\u6570\u5b57\u952e\u201c7\u201d\u53ef\u4ee5\u91ca\u653e\u6280\u80fd\u201c\u65f6\u7a7a\u7206\u88c2\u201d\uff0c\u6bcf\u6b21\u4f7f\u7528\u6d88\u8017\u4e00\u6761\u80fd\u91cf\u69fd\u7684\u4e8c\u5206\u4e4b\u4e00\u3002^\u6309\u6570\u5b57\u952e\u201c9\u201d\u91ca\u653e\u6280\u80fd\u201c\u541e\u566c\u4e4b\u8f6e\u201d\uff0c\u6bcf\u6b21\u4f7f\u7528\u6d88\u8017\u4e00\u6761\u80fd\u91cf\u69fd\u7684\u56db\u5206\u4e4b\u4e00\u3002^\u6309\u6570\u5b57\u952e\u201c0\u201d\u91ca\u653e\u6280\u80fd\u201c\u5730\u7206\u5929\u661f\u201d\uff0c\u6bcf\u6b21\u4f7f\u7528\u6d88\u8017\u4e00\u6761\u80fd\u91cf\u69fd\u3002^\u80fd\u91cf\u53ef\u4ee5\u901a\u8fc7\u6253\u602a\u6216\u8005\u5403\u80fd\u91cf\u77f3\u83b7\u5f97\u3002^\u4e3b\u89d2\u6b7b\u4ea1\u540e\uff0c\u6e38\u620f\u81ea\u52a8\u8fd4\u56de\u4e3b\u83dc\u5355\u3002^\u6e38\u620f\u6bcf\u6b21\u6253\u901a\u4e00\u5173\u4f1a\u81ea\u52a8\u4fdd\u5b58\u5173\u5361\u53ca\u901a\u5173\u8bc4\u4ef7\u3002^^\u5de6\u8f6f\u952e:\u786e\u8ba4/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355^\u53f3\u8f6f\u952e:\u8fd4\u56de" + emptyText };

	/**
	 * Two help pages; updateHelp wraps the page index between 0 and helpPageCount - 1.
	 */
	public static final int helpPageCount = helpTitles.length;
	public byte helpPage;

	/**
	 * Pixels the text is shifted up; kept between 0 and textHeight - viewHeight by
	 * handleScrollKeys and autoScroll.
	 */
	private int scrollY = 0; // 滚动偏移
	private String[] wrappedLines; // 自动换行后的行数据
	private int textHeight; // 文字总高度
	private int textWidth; // 换行宽度
	private int viewHeight; // 可显示的高度
	private int scrollStep; // 每次滚动幅度
	private boolean noScrollbar; // 不画滚动条
	private boolean autoScroll; // 自动滚动
	private int textColor; // 文字颜色

	/**
	 * Counts ticks on the splash screen 34; after 30 the menu is loaded.
	 */
	public int timer = 0;

	/**
	 * Actors checked by allEnemiesDown and searched for a boss by paintHud; cleared when a stage
	 * starts or is released.
	 */
	public static ObjectList monsterList = new ObjectList();
	/**
	 * Ticks since all listed enemies went down or the player got flag bit 2; the first 20 of these
	 * ticks are slowed in updateGame.
	 */
	public static int deadTicks;

	public static int heroType;

	public boolean animating;
	/**
	 * paintGame shifts the HUD by -shakeOffsets[shakeIndex % 2], and updateGame advances
	 * shakeIndex while animating, so the HUD alternates 2 pixels down and up.
	 */
	public static final byte[] shakeOffsets = { 2, -2 };
	public int shakeIndex = 0;

	/**
	 * Only its length is used, as the cursor bound in updatePause; shopBoxW and shopBoxH size a
	 * box for it.
	 */
	public static String[] shopItems = { "\u8d2d\u4e70\u91d1\u91d1\u5e01" };
	public int shopCursor;
	public static final int shopBoxW = cjkWidth * 5 + 2;
	public static final int shopBoxH = lineHeight * shopItems.length + 2;

	public static boolean sceneFlagA;
	public static boolean sceneFlagB;

	/**
	 * Six save slots: stars earned, stage to load, whether selectable and a display name, all
	 * written by saveGame in this order.
	 */
	public static short[] slotStars = new short[6];
	public static short[] slotStages = new short[6];
	public static boolean[] slotUnlocked = new boolean[6];
	public static final String[] slotNames = new String[6];
	/**
	 * Pairs of (x, y) added to (46, 44) to place slot i at index 2i and 2i+1; slot 3 is drawn at
	 * (46 + 60, 44 + 40) = (106, 84).
	 */
	public static final short[] slotOffsets = { 0, 0, 60, 0, 0, 40, 60, 40,0, 80, 60, 80 };

	public byte slotCursor;

	/**
	 * 110 pixels divided by ten digits gives 11 pixels per digit in the number strip drawn by
	 * paintRating.
	 */
	public static final int digitWidth = 110 / "0123456789".length();
	public int bonusValue;

	/**
	 * Lines of a rising banner; bannerX is compared against the screen height in updateBanner, and
	 * bannerY is the current top.
	 */
	public static String[] bannerLines;
	public static int bannerX;
	public static int bannerY;
	/**
	 * Cleared elsewhere while a banner blocks play; tickLogic runs game logic on screen 10 only
	 * while this is true.
	 */
	public static boolean menuReady = true;
	public static boolean bannerActive;
	public static int bannerTicks;
	public static boolean bannerFill;
	public static Image bannerImage;

	/**
	 * A message is drawn as one line in a box sized to its text; when messageWaitsKey is set it
	 * takes over input, tick and paint.
	 */
	public String messageText; // 消息内容
	public boolean messageTimed; // 是否自动消失
	public boolean messageActive; // 消息状态
	public boolean messageWaitsKey; // 是否等待按键
	public int messageTicks; // 计数用
	public int messageX;
	public int messageY;
	
	/**
	 * Pause menu entries, matched by text in updateGameMenu.
	 */
	public static final String[] pauseItems = {"回到游戏", "回主菜单", "游戏帮助", "退出游戏"};
	public static final String[] purchaseItems = {"药品大礼包", "激活星之键"};
	public static final int pauseItemCount;
	/**
	 * The box and text are centred on the 208-pixel screen. With a 12-pixel glyph and 14-pixel
	 * line: boxW 86, boxH 58, boxX 61, boxY 75, textX 80 and textY 76.
	 */
	public static final int boxW;
	public static final int boxH;
	public static final int boxX;
	public static final int boxY;
	public static final int textX;
	public static final int textY;
	public static final int lineHeightPx;// 文字间隔

	/**
	 * Cursor in the game menu, reset by startGameMenu and when leaving or entering purchase mode.
	 */
	public static int pauseCursor; // 光标记录
	public static boolean gameMenuOpen; // 系统菜单是否打开
	/**
	 * When set, the game menu lists purchaseItems instead of pauseItems.
	 */
	public static boolean purchaseMode; // 是否进入购买短信商店
	static {
		pauseItemCount = pauseItems.length;
		boxW = cjkWidth * 7 + 2;
		boxH = lineHeight * pauseItemCount + 2;
		boxX = (208 - boxW) >> 1;
		boxY = (208 - boxH) >> 1;
		textX = (208 - cjkWidth * 4) >> 1;
		textY = (208 - lineHeight * pauseItemCount) >> 1;
		lineHeightPx = lineHeight; // 文字行高
	}

	//音乐
	public static short[] flags = new short[100];
	/**
	 * One Player per entry of the music archive, built lazily by preparePlayer; an entry is null
	 * until prepared or after being closed.
	 */
	public static Player[] players;
	public static boolean soundOn;
	/**
	 * Song and loop count last started; reloads and resumes pass them back to playSong.
	 */
	public static int currentSong = 0;
	public static int currentLoop = -1;
	/**
	 * Time of the last player creation or stop; playSong waits 100 ms if a new start would follow
	 * it within 100 ms.
	 */
	public static long lastPlayTime;
	/**
	 * Queue of int pairs {song, loop} that playerUpdate plays one at a time.
	 */
	public static ObjectList songQueue = new ObjectList();

	/**
	 * musicPath, animationPath, stagePath and mapPath are indexed archives read through
	 * openStream; scriptPath is a plain list of strings.
	 */
	public static String musicPath = "/str.dat";
	public static String animationPath = "/bin.a";
	public static String scriptPath = "/script.s";
	public static String stagePath = "/s.dat";
	public static String mapPath = "/map.dat";
	//地图
	public static String[] scriptStrings;
	/**
	 * Raw bytes of the current map entry; readMapHeader and readTileLayers parse it in place.
	 */
	public static byte[] mapData;
	public static int tileCount;
	public static byte[] tileData;
	public static int spriteCount;
	public static int extraCount;
	/**
	 * Animation types the map asks for; startGame loads each one.
	 */
	public static short[] extraIds;
	/**
	 * Per map sprite: the record's start in mapData, a 4-byte value read at offset 4, and four
	 * 2-byte parameters stored consecutively in spriteParams.
	 */
	public static int[] spriteOffsets;
	public static int[] spriteStarts;
	public static short[] spriteParams;
	public static int layerCount;
	public static short[] layerX;
	public static short[] layerY;
	public static short[][] layerTiles;
	public static byte[][][] layerData;
	/**
	 * Byte position in mapData where the layer block starts, set at the end of readMapHeader.
	 */
	public static int mapOffset;
	public static int unusedA;
	public static int unusedB;
	//对象
	public static Actor focusMonster;
	public static boolean flagD;
	public static boolean flagE;
	public static boolean flagF;
	
	/**
	 * Sprite images indexed like spritePaths and shared by every animation type that names them.
	 */
	public static Image[] spriteImages;
	/**
	 * Loaded animation data per type id, sized by the count at the head of the animation archive.
	 */
	public static AnimationData[] animations;
	public static int animationCount;
	public static int[] animationFlags;

	/**
	 * Pool of maxMonsters actors. Indices below monsterCount are live; spawnMonster takes actors
	 * from the top through freeIndex, and pendingSpawns of them are moved into the live range on
	 * the next updateGame.
	 */
	public static Actor[] monsters;
	/**
	 * Live actors that are drawn, rebuilt by refreshVisible and sorted by depth each game tick.
	 */
	public static Actor[] visibleMonsters;
	public static int visibleCount;
	public static int monsterCount;
	public static int maxMonsters = 80;
	public static int freeIndex;
	public static int pendingSpawns;
 
	/**
	 * While storyActive is set, input goes to tickStoryPage; storyDone turns true on the last page
	 * and holds back game logic until then.
	 */
	public static boolean storyActive;
	public static String storyTitle;
	public static String[] storyLines;
	public static int storyPage;
	public static int storyLineCount;
	public static boolean storyDone = true;

	/**
	 * The story box is two lines plus 4 pixels of padding at y 69, and the title box sits directly
	 * above it.
	 */
	public static final int STORY_BOX_H = lineHeight * 2 + 4;
	public static final int STORY_TITLE_W = cjkWidth * 6 + 4;
	public static final int STORY_TITLE_H = lineHeight + 4;
	public static final int STORY_TITLE_Y = 69 - STORY_TITLE_H;

	public static Image storyImage;
	
	/**
	 * A fade runs while fadeActive is set and blocks logic and input; fadeDone reports the end,
	 * and fadeKind -1 draws nothing.
	 */
	public static boolean fadeActive;
	public static boolean fadeDone = true;
	public static int fadeKind = -1;
	public static int fadeStep;
	
	public static Camera viewport;
	public static Actor playerSprite;
	
	/**
	 * Result of the last viewport update.
	 */
	public static boolean viewChanged;
	public static short currentStage = 0;
	public static short currentSlot = 0;
	
	/**
	 * -1 means no saved position or level; loadGame fills these and the hp and energy values from
	 * the save.
	 */
	public static int heroX = -1;
	public static int heroZ = -1;
	public static int heroLevel = -1;

	public static int heroHp;
	public static int heroEnergy;
	public static int heroMaxHp;
	public static int heroMaxEnergy;
	public static int unusedS;

	/**
	 * Shift amounts used in place of tile width and height for tile maths; 4 stands for 16 pixels
	 * and 3 for 8.
	 */
	public static int shiftX;
	public static int shiftY;
	/**
	 * When true, the map is drawn through a tile ring buffer in paintMap rather than tile by tile
	 * on screen.
	 */
	public static boolean useBuffer = true;

	/**
	 * Tile values per stage layer; the first index counts what loadStageFile stores in layerCols
	 * and is used as the row everywhere else.
	 */
	public static short[][][] tileMap;
	public static Image[] tileImages;
	/**
	 * Tiles across each layer's tile image, used to find a tile's source position.
	 */
	public static byte[] tilesPerRow;

	/**
	 * Forces paintMap to redraw the whole buffer once; set by initStage and setPlayerSprite.
	 */
	public static boolean viewDirty;
	public static boolean isometric;

	public static int layerTotal;
	public static short[] layerCols;
	public static short[] layerRows;
	public static byte[] tileW;
	public static byte[] tileH;
	public static byte[] layerFlags;

	/**
	 * Ring buffer one tile larger than the screen in each direction, with its drawing context and
	 * painter.
	 */
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Painter mapPainter;
	public static int bufferW;
	public static int bufferH;

	/**
	 * Map size in tiles and pixels from layer 0; mapRows comes from layerCols[0] and mapCols from
	 * layerRows[0].
	 */
	public static int mapRows;
	public static int mapCols;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapPixelW;
	public static int mapPixelH;

	/**
	 * Buffer size in tiles: tileRowsVisible is the width and tileColsVisible the height, both used
	 * as the wrap modulus in drawTiles.
	 */
	public static int tileColsVisible;
	public static int tileRowsVisible;

	/**
	 * Tile column and row range already in the buffer, compared with the new range to draw only
	 * the strips that scrolled in.
	 */
	public static int cachedX1;
	public static int cachedX2;
	public static int cachedY1;
	public static int cachedY2;

	/**
	 * Size of layer 2, used by cellKey, tileKey and tileIndex for collision lookups.
	 */
	public static int layer2Cols;
	public static int layer2Rows;
	public static int layer2TileW;
	public static int layer2TileH;
	public static int layer2Area;

	/**
	 * Sprite image paths, tile image paths, and per stage the tile path index for each layer, all
	 * read from "/i".
	 */
	public static String[] spritePaths;
	public static String[] tilePaths;
	public static short[][] tileIndexMap;
	/**
	 * Names of UI images and their cache, indexed by the numbers passed to getImage.
	 */
	public static String[] imageNames;
	public static Image[] imageCache;

	/**
	 * Start time of the current frame in run.
	 */
	public static long frameTime;
	/**
	 * Index table and entry count of whichever archive openStream opened last.
	 */
	public static byte[] indexBytes;
	public static int entryCount;
	
	/**
	 * Built from four bytes and appended to the record store name used in openRecordStoreSave.
	 */
	public static final String saveKey = new String(new byte[] { (byte)0x73, (byte)0x6D, (byte)0x7A, (byte)0x67 });
	/**
	 * Twenty bytes kept as the first record of that store; replaced by the stored record when one
	 * exists.
	 */
	public static byte[] saveData = new byte[20];

	/**
	 * Screen -111 is handled through this object's init, handleInput, tick and paint.
	 */
	public ScreenHandler introScreen;
	public Billing store;

	static {
		String[] purchaseTexts = {"\u6fc0\u6d3b\u81ea\u52a8\u5b58\u50a8\u529f\u80fd\uff0c\u60a8\u53ef\u4ee5\u5728\u57ce\u9547\u968f\u65f6\u624b\u52a8\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6\u3002\u672c\u529f\u80fd\u4e00\u6b21\u6027\u6536\u53d62\u5143\uff0c\u5c06\u53d1\u90012\u6761\u77ed\u4fe1\uff081\u5143\uff0f\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u4ed8\u8d39\uff0c\u4ee5\u540e\u6b64\u529f\u80fd\u4f7f\u7528\u4e0d\u518d\u6536\u8d39\u3002\u786e\u8ba4\u5417\uff1f",
				"\u6fc0\u6d3b\u540e\u7eed\u5168\u90e8\u5267\u60c5\u548c\u6240\u6709\u5173\u5361\uff01\u672c\u529f\u80fd\u4e00\u6b21\u6027\u6536\u53d62\u5143\uff0c\u5c06\u53d1\u90012\u6761\u77ed\u4fe1\uff081\u5143\uff0f\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u4ed8\u8d39\uff0c\u4ee5\u540e\u6b64\u529f\u80fd\u4f7f\u7528\u4e0d\u518d\u6536\u8d39\u3002\u786e\u8ba4\u5417\uff1f",
				"\u6fc0\u6d3b\u4e0a\u5e1d\u6a21\u5f0f\u30023\u5206\u949f\u5185\u60a8\u6240\u53d7\u4f24\u5bb3\u51cf\u5c11\u4e00\u534a\uff1b\u8ba9\u60a8\u653b\u51fb\u529b\u52a0\u500d\uff1b\u8017\u9b54\u51cf\u534a\uff0c\u60a8\u5c06\u53d8\u7684\u4e0d\u53ef\u6218\u80dc\uff01\u672c\u529f\u80fd\u4e00\u6b21\u6027\u6536\u53d62\u5143\uff0c\u5c06\u53d1\u90012\u6761\u77ed\u4fe1\uff081\u5143\uff0f\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u8ba4\u5417\uff1f",
				"\u6fc0\u6d3b\u5723\u5251\u5957\u88c5\uff0c\u60a8\u5c06\u83b7\u5f97\u4e00\u5957\u5f3a\u608d\u65e0\u6bd4\u7684\u795e\u5668\u5957\u88c5\uff0c\u6fc0\u6d3b\u540e\u7269\u54c1\u5c06\u51fa\u73b0\u5728\u60a8\u7684\u88c5\u5907\u83dc\u5355\u4e2d\uff01\u672c\u529f\u80fd\u4e00\u6b21\u6027\u6536\u53d63\u5143\uff0c\u5c06\u53d1\u90011\u6761\u77ed\u4fe1\uff081\u5143\uff0f\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u4ed8\u8d39\uff0c\u4ee5\u540e\u6b64\u529f\u80fd\u4f7f\u7528\u4e0d\u518d\u6536\u8d39\u3002\u786e\u8ba4\u5417\uff1f",
				"\u539f\u5730\u590d\u6d3b\u5e76\u6ee1\u8840\u6ee1\u9b54\uff0c\u60a8\u5c06\u53d8\u5f97\u4e0d\u53ef\u6218\u80dc\u3002\u672c\u529f\u80fd\u4e00\u6b21\u6027\u6536\u53d62\u5143\uff0c\u5c06\u53d1\u90012\u6761\u77ed\u4fe1\uff081\u5143\uff0f\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u8ba4\u5417\uff1f"};
	}
	
	public static GameCanvas getInstance() {
		return GameMidlet.canvas;
	}
	/**
	 * quitting is set before the request, so the loop ends even if platformRequest throws.
	 */
	private void openUrl() {
		try
		{
			quitting=true;
			midlet.platformRequest("http://wap.gamechannel.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
			quitting=true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Switches to the exit prompt on screen 100 at once, without a load, so the previous screen's
	 * resources stay in place for the "no" answer.
	 */
	private void showExitConfirm() {
		prevScreen = screen;
		screen = 100;
		BaseCanvas.clearKeys();
	}
	/**
	 * Switches straight to the return prompt without loading, so the game data remains loaded.
	 */
	private void showReturnConfirm() {
		screen = 37;
		BaseCanvas.clearKeys();
	}

	/**
	 * Resource tables, players, flags and script strings are read before the loop thread starts,
	 * because the first frame already needs them.
	 */
	public GameCanvas(GameMidlet midlet) {
		super(6, 7);

		String[] keysA = { "1060000000", "1060000000" };
		String[] keysB = { "6", "6" };
		String[] keysC = { "1", "1" };
		introScreen = new IntroScreen();
		store = new Billing();
		this.midlet = midlet;
		setFullScreenMode(true);
		initRecordStore();
		BaseCanvas.setKeyRepeat(false);
		loadImageNames();
		loadImagePaths();
		initPlayers();
		resetFlags();
		loadScriptStrings();
		new Thread(this).start();
		// Flags 4 without bit 1 load screen 102 inline; 102 has no setup case, so it prepares its
		// logo on its first painted frame.
		goTo(102, 4, null);
	}

	/**
	 * returnScreen records the screen being left, so finishLoading can release it and updateHelp
	 * can go back to it.
	 */
	public final void goTo(int screenId, int flagBits, Object[] args) {
		// Clearing keys stops a press on the old screen from acting on the new one.
		BaseCanvas.clearKeys(); // 切换前清输入

		loadFlags = flagBits;
		screenTicks = 0;
		pendingScreen = screenId;
		returnScreen = screen;
		pendingArgs = args;
		// Bit 1 decides whether startLoadThread runs a progress thread and whether paintLoading
		// draws.
		threaded = (flagBits & 1) != 0; // 是否使用线程加载

		// Screen -111 is initialised here as well as in runScreenSetup when bit 4 is set.
		if (screenId == -111) {
			introScreen.init();
		}

		// This sets loading, so the next tickLogic call goes to finishLoading.
		startLoadThread();
	}

	private void runScreenSetup() {
		// An exception from a setup is printed, and the load still completes and switches screens.
		try {
			switch (pendingScreen) {
			case -111:
				introScreen.init();
				break;
			case 1:
				startIntro();
				break;
			case 2:
				endIntro();
				break;
			case 4:
				startMenu();
				break;
			case 5:
				showAbout();
				break;
			case 6:
				startHelp();
				break;
			case 10:
				startGame();
				break;
			case 20:
				startGameMenu();
				break;
			case 21:
				startSaveSlots();
				break;
			case 22:
				startRating();
				break;
			case 34:
				resetTimer();
				break;
			case 36:
			case 37:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 释放离开的画面所用资源
	private void releaseScreen(int screenId) {
		// Each case frees what the matching setup in runScreenSetup loaded; screens with no case
		// only get the garbage collection at the end.
		switch (screenId) {
		case 1:
			releaseIntroImages();
			break;
		case 2:
			releaseIntro();
			break;
		case 4:
			releaseMenuImages();
			break;
		case 5:
			clearText();
			break;
		case 6:
			clearHelp();
			break;
		case 10:
			releaseGameData();
			break;
		case 21:
			releaseSlots();
			break;
		case 22:
			releaseRating();
			break;
		case 36:
			runGc();
			break;
		case 37:
			releaseMenu();
			break;
		}
		System.gc();
	}

	/**
	 * Key state is refreshed first, then the first matching state takes input: pause, loading, a
	 * modal message, story text, a fade, a banner, and only then the current screen.
	 */
	private void updateScreen() {
		BaseCanvas.updateKeys();
		if (paused) {
			updatePause();
			return;
		}

		if (loading)
			return;

		if (messageActive && messageWaitsKey) {
			updateMessageInput();
			return;
		}
		if (storyActive) {
			tickStoryPage();
			return;
		}
		if (fadeActive)
			return;
		if (bannerActive) {
			updateBannerInput();
			return;
		}
		switch (screen) {
		case -111:
			introScreen.handleInput();
			break;
		case 1:
			tickIntro();
			break;
		case 2:
			handleMusicPrompt();
			break;
		case 4:
			updateMenu();
			break;
		case 5:
			updateAbout();
			break;
		case 6:
			updateHelp();
			break;
		case 10:
			updateGameKeys();
			break;
		case 20:
			updateGameMenu();
			break;
		case 21:
			updateSlots();
			break;
		case 22:
			updateRating();
			break;
		case 34:
			break;
		case 36:
			updateExitCheck();
			break;
		case 37:
			updateReturnConfirm();
			break;
		}
	}

	/**
	 * Ticks follow a different order than input: loading first, then fade, a modal message and a
	 * banner; story text does not stop here, but screen 10 waits for storyDone.
	 */
	private void tickLogic() {
		if (paused)
			return;

		if (loading) {
			finishLoading();
			return;
		}
		if (fadeActive) {
			tickScreenFx();
			return;
		}
		if (messageActive && messageWaitsKey) {
			tickMessage();
			return;
		}
		if (bannerActive) {
			updateBanner();
			return;
		}

		switch (screen) {
		case -111:
			introScreen.tick();
			break;
		case 1:
			countIntro();
			break;
		case 5:
			tickAbout();
			break;
		case 6:
			tickHelp();
			break;
		case 10:
			// The game advances only when no fade, story or banner is holding it; returning here
			// also skips the timed-message tick.
			if (fadeDone && storyDone && menuReady && !bannerActive) {
				updateGame();
				break;
			}
			return;
		case 22:
			tickRating();
			break;
		case 34:
			tickTimer();
			break;
		case 36:
			scrollTick();
			break;
		case 37:
			tickReturnConfirm();
			break;
		}

		// Messages that do not wait for a key are timed here after the screen logic.
		if (messageActive && !messageWaitsKey)
			tickMessage();
	}

	public final void paintScreen(Painter painter, Graphics g) {
		// Font and clip are reset each frame because screen code changes the clip.
		g.setFont(textFont);
		g.setClip(0, 0, 208, 208);

		if (paused) {
			paintPause(painter, g);
			return;
		}

		if (loading) {
			// An inline load draws nothing, so the previous frame stays on screen during it.
			if (threaded) // 只有线程模式才画黑屏+进度条
				paintLoading(g);
			return;
		}
		if (messageActive && messageWaitsKey) {
			paintMessage(painter, g);
			return;
		}

		switch (screen) {
		case -111:
			introScreen.paint(g);
			break;
		case 1:
			paintIntro(g);
			break;
		case 2:
			paintMusicPrompt(painter,g);
			break;
		case 4:
			paintMenu(painter, g);
			break;
		case 5:
			paintAbout(painter, g);
			break;
		case 6:
			paintHelp(painter, g);
			break;
		case 10:
			paintGame(painter, g);
			break;
		case 20:
			paintGameMenu(painter, g);
			break;
		case 21:
			paintSlots(painter, g);
			break;
		case 22:
			paintRating(painter, g);
			break;
		case 34:
			paintSplash(painter);
			break;
		case 36:
			paintExitConfirm(g);
			break;
		case 37:
			paintReturnConfirm(g);
			break;

		// This prompt reads its keys while painting. Mask 112 is 16, 32 and 64 together; 48 (16 or
		// 32) quits and 64 returns to prevScreen.
		case 100:
			g.setColor(0x000000);
			g.fillRect(0, 0, 208, 208);

			g.setColor(0xffffff);

			// 中间文字
			g.drawString("\u786e\u8ba4\u9000\u51fa", 104, 104, 17);

			// 底部左右按钮
			g.drawString("\u662f", 0, 208 - g.getFont().getHeight(), 0);
			g.drawString("\u5426", 208, 208 - g.getFont().getHeight(), 24);

			if (BaseCanvas.isKeyPressed(112)) {
				if (BaseCanvas.isKeyPressed(48)) {
					quitting = true;
				} else {
					screen = prevScreen;
				}
				BaseCanvas.clearKeys();
			}
			break;
		// Here 64 quits, and the other keys under mask 112 open the link, which also ends the
		// loop.
		case 101:
			g.setColor(0x000000);
			g.fillRect(0, 0, 208, 208);

			g.setColor(0xffffff);
			painter.drawImage(getImage(7), 104, 104, 0, 3);
			g.drawString("更多精彩游戏", 104, 88, 17);
			g.drawString("尽在游戏频道", 104, 113, 17);
			g.drawString("wap.gamechannel.example", 104, 136, 17);

			// 底部左右按钮
			g.drawString("\u786e\u5b9a", 0, 208 - g.getFont().getHeight(), 0);
			g.drawString("\u9000\u51fa", 208, 208 - g.getFont().getHeight(), 24);

			if (BaseCanvas.isKeyPressed(112)) {
				if (BaseCanvas.isKeyPressed(64)) {
					quitting = true;
				} else {
					openUrl();
				}
				BaseCanvas.clearKeys();
			}
			break;

		// Logo screen: the first frame loads animation 31 and places the logo centred. Action 0
		// plays, then a 3-second sleep holds the loop thread, which waits on serviceRepaints;
		// action 1 asks about sound; action 2 plays out and loads the menu.
		case 102:
			fillScreen(g, 0);
			if (screenTicks == 0) {
				loadAnimation(31);

				logo = new Actor().init(-1, 31, 0);
				logo.x = 104;
				logo.y = 104;
				screenTicks = 1;
			}
			// After action 2 finishes, logo is null until the menu load switches the screen, and
			// those frames stay black.
			if (null == logo)
				return;
			
			logo.updateAnimation();
			if (logo.animDone) {
				if (logo.getAction() == 0) {
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					logo.setAction(1, true, true);
				} else {
					if (logo.getAction() == 2) {
						logo = null;
						clearSprites();
						goTo(4, 7, null);
						return;
					}
				}
			}
			screenTicks++;

			logo.draw(painter, logo.x, logo.y, false, false);
			if (logo.getAction() == 1) {

				g.setColor(0xffff00);
				g.drawString("是", 5, 182 - lineHeight - 5, 0);
				g.drawString("否", 208 - cjkWidth - 5, 182 - lineHeight - 5, 0);
				// 64 turns sound off; the other keys under 112 turn it on and start song 1 once.
				// Either answer moves the logo to action 2.
				if (BaseCanvas.isKeyPressed(112)) {
					if (BaseCanvas.isKeyPressed(64)) {
						soundOn = false;
					} else {
						soundOn = true;
						try {
							playSong(1,1);
						} catch (Exception e)
						{
						}
					}
					BaseCanvas.clearKeys();
					logo.setAction(2, true, true);
				}
			}
			break;
		}
		// Overlays are painted over the screen in this order: fade, banner, timed message, then
		// story text on top.
		paintFadeFx(g);
		if (bannerActive)
			paintBanner(painter, g); 
		if (messageActive && !messageWaitsKey)
			paintMessage(painter, g);
		paintStoryBox(painter,g);
	}

	/**
	 * In threaded mode a thread adds loadStep to loadProgress every 80 ms and repaints. Before
	 * setup is done the step stays at 1; afterwards it grows by one per pass, so from 50 of 300
	 * the bar fills in about 22 passes.
	 */
	private void startLoadThread() {
		loadStarted = false;
		this.loading = true;
		this.loadProgress = 0;
		this.loadStep = 1;
		if (threaded) { // 多线程
			new Thread() {
				public final void run() {
					// The clamp below makes loadProgress land exactly on loadTotal, which ends the
					// loop.
					while (loadProgress != loadTotal) {
						if (loadingSprite != null) {
							loadingSprite.updateAnimation(); // 更新动画
						}
						loadProgress += loadStep;

						if (loadStarted) {
							if (loadProgress * 100 / loadTotal == 90) {
								Thread.yield(); // 让出CPU
							}
							// If threaded is cleared during the load, progress jumps to the end.
							if (!threaded) {
								loadProgress = loadTotal;
							} else {
								loadStep++;
							}
						}

						if (loadProgress > loadTotal) {
							loadProgress = loadTotal;
						}

						try {
							if (threaded) {
								repaint(); // 刷新GameCanvas画面
								serviceRepaints();
								Thread.sleep(80); // 进度条动画的时间间隔
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
			// Gives the new thread a chance to start before the caller continues.
			Thread.yield();
		}
	}

	/**
	 * Runs after each load to drop the loading sprite and the type 24 animation with its images.
	 */
	private void resetScene() {
		this.loadingSprite = null;
		releaseSpriteImages(24);
		clearAnimation(24);
	}

	private void finishLoading() {
		// The one-time work runs on the first call: music stops, the old screen is released, and
		// then the new screen is set up, so freeing comes before new allocation.
		if (!loadStarted) {
			if ((loadFlags & 8) != 0)
				stopMusic();
			if ((loadFlags & 2) != 0)
				releaseScreen(returnScreen);
			if ((loadFlags & 4) != 0)
				runScreenSetup();

			// An inline load has no progress thread, so progress is set to the end here and the
			// switch happens in this same call.
			if (!threaded) {
				loadProgress = loadTotal;
			}
			loadStarted = true;
		}

		// Completion switches screens, clears the loading scene and runs one logic tick for the
		// new screen at once (loading is now false, so it does not come back here); playSong then
		// resumes the current song, and returns early if it is already playing.
		if (loadStarted && loadProgress >= loadTotal) {
			loading = false;
			screen = pendingScreen;
			loadProgress = loadTotal;
			resetScene();
			tickLogic();
			playSong(currentSong, currentLoop);
		}
	}

	/**
	 * Bar width is loadProgress * 188 / loadTotal; 150 of 300 gives 94 pixels inside the 188-pixel
	 * frame.
	 */
	private void paintLoading(Graphics g) {
		fillScreen(g, 0);
		g.setColor(0xffffff);
		// Centred on the assumption of three CJK glyphs.
		g.drawString("载入中", (208 - cjkWidth * 3) >> 1, 104, 0);

		g.setColor(0xB26900);
		g.fillRect(10, 192, loadProgress * 188 / loadTotal, 8);

		g.setColor(0x06F200);
		g.drawRect(10, 192, 188, 8);
	}

	private void startIntro() {
		preloadImages(introImageIds);
		introCounter = 0;
	}

	private static void releaseIntroImages() {
		releaseImageIds(introImageIds);
	}

	/**
	 * 90 ticks at about 60 ms each keep the intro up for roughly 5.4 seconds.
	 */
	private void countIntro() {
		introCounter++;
		if (introCounter > 90)
			goTo(4, 7, null);
	}

	/**
	 * Under 30 ticks image 8 is shown on orange, under 60 image 10 on white, and image 4 after
	 * that.
	 */
	private void paintIntro(Graphics g) {
		fillScreen(g, 0xffffff);
		if (introCounter < 30) {
			fillScreen(g, 0xff9000);
			g.drawImage(getImage(8), 104, 104, 3);
			return;
		}
		if (introCounter < 60) {
			fillScreen(g, 0xffffff);
			g.drawImage(getImage(10), 104, 104, 3);
			return;
		}
		fillScreen(g, 0xffffff);
		g.drawImage(getImage(4), 104, 104, 3);
	}

	private void tickIntro() {
		// Key 16 skips ahead to screen 2, whose setup goes straight on to the menu.
		if (BaseCanvas.isKeyDown(16))
			goTo(2, 6, null);
	}

	private void endIntro() {
		goTo(4, 7, null);
	}

	private static void releaseIntro() {
		// Image 9 holds the button graphics; getImage loads it again the next time a button is
		// painted.
		releaseImageAt(9);
	}

	private void paintMusicPrompt(Painter painter, Graphics g) {
		fillScreen(g, 0x000000);
		g.setColor(0xffffff);
		g.drawString("打开音乐?", 104, 104, 17);
		paintYesButton(painter);
		paintNoButton(painter);
	}

	/**
	 * 48 turns sound on and 64 turns it off; both then load the menu.
	 */
	private void handleMusicPrompt() {
		if (BaseCanvas.isKeyPressed(48)) {
			soundOn = true;
			goTo(4, 7, null);
			return;
		}
		if (BaseCanvas.isKeyPressed(64)) {
			soundOn = false;
			goTo(4, 7, null);
		}
	}

	private static void runGc() {
		System.gc();
	}

	private void updateExitCheck() {
		// 64 returns to the menu with flag 2 only, so startMenu is not run and menuIndex keeps its
		// value; the other keys under mask 112 open the link.
		if (BaseCanvas.isKeyPressed(112)) {
			if (BaseCanvas.isKeyPressed(64)) {
				goTo(4, 2, null);
			} else {
				openUrl();
			}
			BaseCanvas.clearKeys();
		}
	}

	/**
	 * Does nothing unless the last showText call turned on auto scroll.
	 */
	private void scrollTick() {
		autoScroll();
	}

	private void paintExitConfirm(Graphics g) {
		fillScreen(g, 0x000000);
		g.setColor(0x000000);
		g.fillRect(0, 0, 208, 208);
		g.setColor(0xAAAA00);

		g.drawString("是否退出游戏", 104, (208 - lineHeight * 2) >> 1, 17);
		g.drawString("并激活联网？", 104, ((208 - lineHeight) >> 1) + lineHeight, 17);
		g.setColor(0xffffff);
		// 底部左右按钮
		g.drawString("否", 188, 178, 20);
		g.drawString("是", 0, 178, 20);
	}

	private static void releaseMenu() {
		System.gc();
	}

	/**
	 * 48 loads the menu with release and setup; 64 goes back to the game menu with flag 2, so
	 * startGameMenu is not run again and the cursor is kept.
	 */
	private void updateReturnConfirm() {
		if (BaseCanvas.isKeyPressed(112)) {
			if (BaseCanvas.isKeyPressed(48)) {
				goTo(4, 6, null);
			} else {
				goTo(20, 2, null);
			}
			BaseCanvas.clearKeys();
		}
	}

	private void tickReturnConfirm() {
		autoScroll();
	}

	private void paintReturnConfirm(Graphics g) {
		fillScreen(g, 0x000000);
		g.setColor(0x000000);
		g.fillRect(0, 0, 208, 208);
		g.setColor(0xAAAA00);
		g.setColor(0xffffff);

		// The two lines sit 25 pixels apart: (188 - 2L) / 2 and (238 - 2L) / 2.
		g.drawString("是否返回", 104, (188 - lineHeight * 2) >> 1, 17);
		g.drawString("主菜单", 104, (238 - lineHeight * 2) >> 1, 17);

		// 底部左右按钮
		g.drawString("确定", 0, 208 - g.getFont().getHeight(), 0);
		g.drawString("返回", 208, 208 - g.getFont().getHeight(), 24);

	}

	/**
	 * Loads image 22 into the cache and starts song 0 looping without end (-1).
	 */
	private void startMenu() {
		menuIndex = 0;
		getImage(22);
		playSong(0, -1);
	}

	private static void releaseMenuImages() {
		releaseImageAt(22);
	}

	/**
	 * One item is shown at a time. The entry at index 1 is grey when no save exists, the entry at
	 * index 4 is red, and the rest are light blue.
	 */
	private void paintMenu(Painter painter, Graphics g) {
		fillScreen(g, 0x000000);
		g.setColor(0xff0000);
		painter.drawImage(getImage(22), 16, 31, 0, 0);

		// 居中显示
		if (!hasSaveRecord() && menuItems[menuIndex].equals("\u7ee7\u7eed\u6e38\u620f")) {
			g.setColor(0xAEAEAE);
		} else if (menuItems[menuIndex].equals("\u66f4\u591a\u6e38\u620f")) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0x5DD3FF);
		}
		g.drawString(menuItems[menuIndex], 104, 208 - lineHeight * 2, 17);
		paintConfirmButton(painter);
		if (menuItems[menuIndex].equals("\u58f0\u97f3\u5f00\u5173")) {
			if (soundOn) {
				g.setColor(0x000000);
				g.fillRect(soundBoxX, soundBoxY, soundBoxW, soundBoxH);
				g.setColor(0xffffff);
				g.drawString("\u58f0\u97f3\u5f00\u542f", 104, 208 - lineHeight * 2, 17);
			} else {
				g.setColor(0x000000);
				g.fillRect(soundBoxX, soundBoxY, soundBoxW, soundBoxH);
				g.setColor(0xffffff);
				g.drawString("\u58f0\u97f3\u5173\u95ed", 104, 208 - lineHeight * 2, 17);
			}
		}
	}

	/**
	 * Keys 4 and 8 move through the items with wrap-around, and 48 selects; when 8 is pressed,
	 * select is not checked in the same tick.
	 */
	private void updateMenu() {
		if (BaseCanvas.isKeyPressed(4)) {
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = menuCount - 1;
		}

		if (BaseCanvas.isKeyPressed(8)) {
			menuIndex++;
			if (menuIndex + 1 > menuCount) {
				menuIndex = 0;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(48)) {
			// Index 0 starts a new game: it sets flag 0, marks newGame and loads the slot screen
			// with release, setup and music stop.
			if (menuItems[menuIndex].equals("\u5f00\u59cb\u6e38\u620f")) {
				flags[0] = 1;
				newGame = true;

				goTo(21, 0xE, null);
				return;
			} else if (menuItems[menuIndex]
					.equals("\u7ee7\u7eed\u6e38\u620f")) {
				// Index 1 does nothing unless a save record exists.
				if (hasSaveRecord()) {
					loadRequested = true;
					goTo(21, 0xE, null);
					return;
				}
			} else if (menuItems[menuIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
				// Help and About load with flag 4 only, so the menu's image stays cached while
				// they are open.
				goTo(6, 4, null);
				return;
			} else if (menuItems[menuIndex].equals("\u6e38\u620f\u5173\u4e8e")) {
				goTo(5, 4, null);
				return;
			} else if (menuItems[menuIndex].equals("\u58f0\u97f3\u5f00\u5173")) {
				soundOn = !soundOn;
				if (soundOn) {
					playSong(currentSong, currentLoop); // 开启声音时重播当前音乐
				} else {
					stopMusic(); // 关闭声音
				}
				return;
			} else if (menuItems[menuIndex].equals("\u66f4\u591a\u6e38\u620f")) {
				// Opening the link also ends the loop through quitting.
				openUrl();
				BaseCanvas.clearKeys();
				return;
			} else if (menuItems[menuIndex].equals("\u9000\u51fa\u6e38\u620f")) {
				showExitConfirm();
				return;
			}
		}
	}

	private void showAbout() {
		// About text is wrapped to 193 pixels and shown in a 158-pixel window, scrolled by one
		// line per key, with no auto scroll and with a scrollbar.
		showText(
				"\u6e38\u620f\u540d\u79f0\uff1a\u98ce\u4e91\u5e7b\u5316"+
				" ^\u53d1\u884c\u5546\uff1a\u67d0\u67d0\u53d1\u884c\u516c\u53f8"+
				"^\u5f00\u53d1\u5546\uff1a\u67d0\u67d0\u5f00\u53d1\u516c\u53f8"+
				"^\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000"+
				"^\u5ba2\u670d\u90ae\u7bb1\uff1aservice@mail.example"+
				"^^\u67d0\u67d0\u5f00\u53d1\u516c\u53f8\u4e3a\u98ce\u4e91\u5e7b\u5316\u6e38\u620f"+
				"\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002\u67d0\u67d0\u5f00\u53d1\u516c\u53f8\u6388"+
				"\u6743\u67d0\u67d0\u53d1\u884c\u516c\u53f8\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b"+
				"\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u67d0\u67d0\u53d1\u884c\u516c"+
				"\u53f8\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280"+
				"\u672f\u652f\u6301\u3002",
				0xffffff, 0, 193, 158, lineHeight, false, false);
	}

	private void clearText() {
		wrappedLines = null;
		System.gc();
	}

	private void updateAbout() {
		// 64 loads the menu with flag 2, so its setup is skipped and the cursor is kept.
		if (BaseCanvas.isKeyPressed(64)) {
			goTo(4, 2, null);
			return;
		}
		handleScrollKeys();
	}

	private void tickAbout() {
		scrollTick();
	}

	private void paintAbout(Painter painter, Graphics g) {
		fillScreen(g, 0x000000); // 黑色背景
		g.setColor(0xffffff);
		g.drawString("关于", 104, 2, 17); // 居中，靠上

		// 正文区域
		int textTop = 2 + 28;
		// Text starts at x 6 and y 30, below the title; drawScrollText clips it to its window.
		drawScrollText(g, 6, textTop);

		// 底部返回按钮
		paintBackButton(painter);
	}

	private void startHelp() {
		this.helpPage = 0;
		// Wraps page 0; switching pages calls showText again, which also resets the scroll to 0.
		showText(helpTexts[helpPage], 0xffffff, 0, 193,158, lineHeight,false,false);
	}

	private void clearHelp() {
		wrappedLines = null;
		System.gc();
	}

	private void updateHelp() {
		if (BaseCanvas.isKeyPressed(64)) {
			// Coming from the menu, the return uses flags 18; bit 2 releases help, bit 16 is not
			// read by finishLoading, and no setup runs, so the menu keeps its item. From other
			// screens it returns with flag 2.
			if (returnScreen == 4) {
				goTo(4, 18, null);
			} else
				goTo(returnScreen, 2, null);
			return;
		}

		if (BaseCanvas.isKeyPressed(1)) {
			helpPage--;
			// helpPage is a byte, so it can go below 0 and is wrapped to the last page.
			if (helpPage < 0)
				helpPage = (byte) (helpPageCount - 1);
			showText(helpTexts[helpPage], 0xffffff, 0, 193, 158, lineHeight,false,false);
		} else if (BaseCanvas.isKeyPressed(2)) {
			helpPage++;
			if (helpPage > helpPageCount - 1)
				helpPage = 0;
			showText(helpTexts[helpPage], 0xffffff, 0,193, 158, lineHeight,false,false);
		} else
			handleScrollKeys();
	}

	private void tickHelp() {
		scrollTick();
	}

	private void paintHelp(Painter painter, Graphics g) {
		fillScreen(g, 0x000000); // 黑色背景
		g.setColor(0xffffff);
		g.drawString(helpTitles[helpPage], 104, 2, 0x11);
		drawScrollText(g, 6, 30);
		paintBackButton(painter);
	}

	/**
	 * The wrap width, view height and colour are stored for drawScrollText. The lineH argument
	 * only sets the scroll step; total height uses lineHeight plus one spare line.
	 */
	private void showText(String text, int color, int scroll, int width,int height, int lineH, boolean timed ,boolean noBar) {
		scrollY = scroll;
		wrappedLines = TextUtil.wrap(text, textFont, width, '^');
		textWidth = width;
		viewHeight = height;
		// With 10 lines at 14 pixels this is 154, less than a 158-pixel view, so the text cannot
		// scroll and no bar is drawn.
		textHeight = (wrappedLines.length + 1) * lineHeight;
		scrollStep = lineH;
		autoScroll = timed;
		textColor = color;
		noScrollbar = noBar;
	}

	/**
	 * Up (4) works only while scrolled down, and down (8) only when the text is taller than the
	 * view; the result stays between 0 and textHeight - viewHeight, which is 142 for 300 pixels of
	 * text in a 158-pixel view.
	 */
	private void handleScrollKeys() {
		int step = scrollStep;

		if (BaseCanvas.isKeyPressed(4) && scrollY > 0) {
			scrollY -= step;
			if (scrollY <= 0) {
				scrollY = 0;
				return; 
			}
		} else if (BaseCanvas.isKeyPressed(8) && textHeight > viewHeight) {
			scrollY += step;
			if (atScrollEnd()) {
				scrollY = textHeight - viewHeight;
			}
		}
	}

	private void autoScroll() {
		if (autoScroll) {
			// With auto scroll on, the text moves one step per tick and stops at the bottom limit.
			scrollY += scrollStep;
			if (atScrollEnd())
				scrollY = textHeight - viewHeight;
		}
	}

	private boolean atScrollEnd() {
		if (scrollY >= (textHeight - viewHeight)) {
			return true;
		}
		return false;
	}

	/**
	 * Thumb height is view * view / text, so 158 of 316 pixels gives 79, and its top moves down by
	 * 158 * scrollY / 316. textHeight cannot be 0 because showText counts one extra line.
	 */
	private void drawScrollText(Graphics g, int x, int y) {
		int barH = viewHeight;
		int thumbH = (barH * viewHeight) / textHeight;

		// The clip keeps text inside the window and leaves room for the bar 5 pixels to the right
		// of the text.
		g.setClip(x, y, textWidth + 7, viewHeight);

		g.setColor(textColor);
		final int lw = wrappedLines.length;
		for (int i = 0; i < lw; i++) {
			g.drawString(wrappedLines[i], x, y - scrollY + i * lineHeight, 0);
		}

		if (textHeight > viewHeight && !noScrollbar) {
			g.setColor(0xff0000);
			g.fillRect(x + textWidth + 5, y, 1, barH + 1);

			g.setColor(0xffff00);
			g.fillRect(x + textWidth + 5, y + viewHeight * scrollY / textHeight, 1, thumbH);
		}
		// Full-screen clip is restored for the painting that follows.
		g.setClip(0, 0, 208, 208);
	}

	private void resetTimer() {
		timer = 0;
	}

	/**
	 * The splash stays 31 ticks and then loads the menu with thread, release and setup.
	 */
	private void tickTimer() {
		timer++;
		if (timer > 30) {
			timer = 0;
			getInstance().goTo(4, 7, null);
		}
	}

	private static void paintSplash(Painter painter) {
		painter.drawImage(getImage(5), 104, 104, 0, 3);
	}

	/**
	 * Order matters here: the pool is built first, then the map entry is read and parsed, the
	 * header gives the layer offset, the stage file gives the layers initStage needs, and initView
	 * needs the map size initStage computed.
	 */
	private void startGame() {
		deadTicks = 0;
		monsterList.clear();
		fadeDone = true;
		storyDone = true;
		menuReady = true;
		flagD = false;
		focusMonster = null;
		fadeActive = false;
		storyActive = false;
		fadeActive = false;
		gameMenuOpen = false;
		flagE = false;
		flagF = false;
		flagD = false;

		initMonsters();
		loadMapData(currentStage);
		readMapHeader();
		readTileLayers();
		loadStageFile(currentStage);
		initStage();

		for (int i = 0; i < extraIds.length; i++) {
			loadAnimation(extraIds[i]);
		}
		initView();
		// Counts are rebuilt from the map sprites, replacing the value readMapHeader set.
		visibleCount = 0;
		monsterCount = 0;

		for (int i = 0; i < spriteCount; i++) {
			monsters[i].initFromMap(i);
			monsters[i].start();
			addVisibleMonster(i);
			monsterCount++;
		}
		// Camera snaps to the player; this first snap uses z, while updateGame follows y.
		setPlayerSprite(Actor.player);
		viewport.followX(playerSprite.x, 0, 0, true);
		viewport.followY(playerSprite.z, 0, 0, true);
		viewChanged = viewport.update();

		// Fixed animation types are loaded for the stage before the first update.
		loadAnimation(20);
		loadAnimation(19);
		loadAnimation(23);
		loadAnimation(13);
		loadAnimation(14);
		// One update before the first paint places the actors and the camera.
		updateGame();
		newGame = false;
		loadRequested = false;
	}

	/**
	 * Frees map, tiles, animations, the actor pool state, the camera and the stage images.
	 */
	private static void releaseGameData() {
		monsterList.clear();
		clearMapData();
		clearTileData();
		clearSprites();
		resetMonstersAll();
		releaseView();
		releaseStage();
		releaseStageAll();
		System.gc();
	}

	private void updateGame() {
		// Game over goes to the splash screen with release, setup and music stop.
		if (gameOver) {
			getInstance().goTo(34, 0xe, null);
			gameOver = false;
			return;
		}

		if (animating)
			shakeIndex++;
		// Spawned actors wait at the top of the pool; each is swapped into the live range. With
		// monsterCount 10 and one spawn at 79, actors 10 and 79 are swapped, the actor now at 79
		// is reset and freeIndex goes back to 80.
		if (pendingSpawns > 0) {
			for (int i = 0; i < pendingSpawns; i++) {
				int slot = i + monsterCount;
				swapMonsters(monsters, slot, freeIndex);
				monsters[slot].slot = slot;
				monsters[freeIndex].reset();
				addVisibleMonster(slot);
				freeIndex++;
			}
			monsterCount += pendingSpawns;
			pendingSpawns = 0;
		}

		for (int i = 0; i < monsterCount; i++) {
			monsters[i].update();
		}

		// When every listed enemy is down, exits are activated on the first tick, the next 20
		// ticks are stretched by 90 ms each, and victory is set after that.
		if (allEnemiesDown()) {
			if (deadTicks == 0)
				activateExits();
			if (deadTicks < 20) {
				try {
					Thread.sleep(90);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else
				victory = true;
			deadTicks++;
		} else if (Actor.player.hasFlag(1 << 2)) {

			if (deadTicks < 20) {
				try {
					Thread.sleep(90);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			deadTicks++;
		}

		for (int i = 0; i < monsterCount; i++) {
			Actor monster = monsters[i];
			// Actors with flag bit 6 are taken out of the pool and the visible list.
			if (monster.hasFlag(1 << 6)) {
				removeMonster(monster.slot);
			}
		}

		// Drawing order is recomputed before the camera follows its target with that target's
		// speed and acceleration.
		sortVisibleMonsters(visibleMonsters, visibleCount);
		if (focusMonster != null) {
			viewport.followX(focusMonster.x, focusMonster.velX, focusMonster.accelX,false);
			viewport.followY(focusMonster.y, focusMonster.velY, focusMonster.accelY, false);
		} else {
			viewport.followX(playerSprite.x, playerSprite.velX, playerSprite.accelX, false);
			viewport.followY(playerSprite.y, playerSprite.velY, playerSprite.accelY, false);
		}
		viewChanged = viewport.update();
	}

	private void paintGame(Painter painter, Graphics g) {
		// The map is drawn first, then the visible actors in sorted order, then the HUD shifted by
		// the shake offset.
		paintMap(painter, g);
		
		for (int i = 0; i < visibleCount; i++) {
			visibleMonsters[i].paint(painter, g);
		}
		
		g.translate(0, -shakeOffsets[shakeIndex % shakeOffsets.length]);
		
		g.drawImage(getImage(24), 0, 0, 0);
		g.drawImage(getImage(20), 0, 196, 0);

		// The HP bar is clipped to hp * 69 / maxHp pixels; 300 of 600 HP shows 34 pixels.
		g.setClip(1, 0, Actor.player.hp * 69 / Actor.player.maxHp, 208);
		g.drawImage(getImage(23), 1, 197, 0);
		g.setClip(0, 0, 208, 208);

		// Energy is split into three units: full units are drawn as 6-pixel blocks after x 38 and
		// the remainder as a partial 38-pixel bar. With maxEnergy 300 and energy 250, unit is 100,
		// blocks 2 and the partial bar 19 pixels; unit must not be 0, so maxEnergy needs to be at
		// least 3.
		int unit = Actor.player.maxEnergy / 3;
		int magic = Actor.player.energy % unit;
		int blocks = Actor.player.energy / unit;

		g.setClip(0, 0, magic * 38 / unit, 208);
		g.drawImage(getImage(27), 1, 205, 0);
		g.setClip(0, 0, 208, 208);

		g.setClip(0, 0, 38 + 6 * blocks, 208);
		g.drawImage(getImage(21), 38, 205, 0);
		g.setClip(0, 0, 208, 208);
	
		g.drawImage(getImage(29), 206, 206, 40);
		paintHud(g);
		g.setColor(0xFF00FF);
	}

	private void updateGameKeys() {
		// Key 32 opens the game menu only when no fade, menu, banner, pause or message is active.
		if (!fadeActive && !gameMenuOpen && !bannerActive && !paused && !messageActive) {
			if (BaseCanvas.isKeyPressed(32)) {
				openGameMenu();
			}
		}
	}

	private void resumeGame() {
		paused = false;
		// These screens play no music of their own, so resuming on them leaves music off.
		if (screen == 20 || screen == 36 || screen == 5 || screen == 6 || screen == 101||screen==100)
		{
		}
		else playSong(currentSong, currentLoop); // 根据 soundOn 自动开/关
		BaseCanvas.clearKeys();
	}

	private void paintPause(Painter painter, Graphics g) {
		fillScreen(g, 0x000000);
		g.setColor(0x000000);
		// Drawn in black and then in white one pixel lower right, giving a shadow.
		g.drawString("游戏暂停", 104, 104, 17);
		g.setColor(0xffffff);
		g.drawString("游戏暂停", 105, 105, 17);
		paintNoButton(painter);
	}

	/**
	 * Keys 4 and 8 move shopCursor within shopItems, and 64 resumes the game.
	 */
	private void updatePause() {
		if (BaseCanvas.isKeyPressed(4)) {
			shopCursor--;
			if (shopCursor < 0) {
				shopCursor = 0; // 顶部不越界
				return;
			}
		} else if (BaseCanvas.isKeyPressed(8)) {
			shopCursor++;
			if (shopCursor + 1 > shopItems.length) { // 底部不越界
				shopCursor = shopItems.length - 1;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(64)) {
			resumeGame();
			return;
		}
	}

	private void startSaveSlots() {

		// A new game resets all six slots, unlocks slot 0 only, clears the hero values, sets hero
		// type 22 (which loadAnimation redirects to heroType) and resets the flags.
		if (newGame) {
			for (int i = 0; i < 6; i++) {
				slotUnlocked[i] = false;
				slotStages[i] = 0;
				slotStars[i] = 0;
				slotNames[i] = String.valueOf('0');
			}
			slotUnlocked[0] = true;
			slotStars[0] = 0;
			slotCursor = 0;
			heroLevel = -1;
			heroX = -1;
			heroZ = -1;
			slotStages[0] = 0;
			currentStage = 0;
			heroType = 22;
			resetFlags();
			slotNames[0] = "\u5361\u6bd4\u4e9a\u9547";
			newGame = false;
			sceneFlagB = false;
			sceneFlagA = false;
		} else if (loadRequested) {
			loadGame();
			loadRequested = false;
		}
		else {
			slotStages[currentSlot] = currentStage;
			slotUnlocked[currentSlot] = true;
		}
		// Images 11 to 19 are cached for paintSlots; releaseSlots drops the whole image cache.
		getImage(11);
		getImage(12);
		getImage(13);
		getImage(14);
		getImage(15);
		getImage(16);
		getImage(17);
		getImage(18);
		getImage(19);
	}

	private static void releaseSlots() {
		releaseImagesAll();
	}

	private void updateSlots() {
		// Key 2 moves right and key 1 left, held between 0 and 5.
		if (BaseCanvas.isKeyPressed(2)) {
			slotCursor++;
			if (slotCursor + 1 > 6) {
				slotCursor = 5;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(1)) {
			slotCursor--;
			if (slotCursor < 0) {
				slotCursor = 0;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(48)) {
			// Locked slots ignore selection; an unlocked one sets the stage and slot, starts a
			// one-tick blocking fade, and loads the game with all four flags.
			if (slotUnlocked[slotCursor]) {
				
				currentStage = slotStages[slotCursor];
				currentSlot = slotCursor;
				clearScreenFx();
				getInstance().goTo(10, 0xf, null);
			}
		} else if (BaseCanvas.isKeyPressed(64)) {
			goTo(4, 0xE, null);
		}
	}

	private void paintSlots(Painter painter, Graphics g) {
		fillScreen(g, 0x000000);
		g.drawImage(getImage(12), 46 + slotOffsets[0], 44 + slotOffsets[1], 0);
		g.drawImage(getImage(13), 46 + slotOffsets[2], 44 + slotOffsets[3], 0);
		g.drawImage(getImage(14), 46 + slotOffsets[4], 44 + slotOffsets[5], 0);
		g.drawImage(getImage(15), 46 + slotOffsets[6], 44 + slotOffsets[7], 0);
		g.drawImage(getImage(16), 46 + slotOffsets[8], 44 + slotOffsets[9], 0);
		g.drawImage(getImage(17), 46 + slotOffsets[10], 44 + slotOffsets[11], 0);
		// Stars are drawn 11 pixels apart, 28 below the slot image, and a locked slot gets image
		// 18 over it.
		for (byte i = 0; i < 6; i++) {
			if (slotStars[i] > 0) {
				for (int j = 0; j < slotStars[i]; j++) {
					g.drawImage(getImage(19), 46 + slotOffsets[i * 2] + j * 11, 44 + slotOffsets[i * 2 + 1] + 28, 0);
				}
			}
			if (!slotUnlocked[i]) {
				g.drawImage(getImage(18), 46 + slotOffsets[i * 2], 44 + slotOffsets[i * 2 + 1], 0);
			}
		}
		g.setColor(0xFFFFFF);
		// The cursor frame starts 2 pixels left of and above the selected slot and is 58 by 30
		// pixels.
		g.drawRect(46 + slotOffsets[slotCursor * 2] - 2,
				44 + slotOffsets[slotCursor * 2 + 1] - 2, 58, 30);
		paintConfirmButton(painter);
		paintBackButton(painter);
	}

	/**
	 * Stars earned are five times the fraction of the hero's HP left, which is also the bonus. 300
	 * of 600 HP gives 2.
	 */
	private void startRating() {
		bonusValue = heroHp;
		slotStars[currentSlot] = (short) ((bonusValue * 5) / heroMaxHp);
		screenTicks = 0;
		clearScreenFx();
		// Images 0 to 3 are cached for paintRating and freed by releaseRating.
		getImage(0);
		getImage(1);
		getImage(2);
		getImage(3);
	}

	private static void releaseRating() {
		releaseImageAt(0);
		releaseImageAt(1);
		releaseImageAt(2);
		releaseImageAt(3);
	}

	/**
	 * Skipping zeroes the bonus and sets the ticks to 21, so tickRating saves on its next run.
	 */
	private void updateRating() {
		if (BaseCanvas.isKeyPressed(64)) {
			bonusValue = 0;
			screenTicks = 21;
		}
	}

	private void tickRating() {
		// The stage keeps updating behind the rating.
		updateGame();

		screenTicks++;

		// From tick 20 the bonus drops by 100 per tick; reaching 0 restarts the tick count. A
		// bonus of 250 goes 150, 50, 0 on ticks 20, 21 and 22.
		if (screenTicks >= 20 && bonusValue != 0) {
			bonusValue = bonusValue - 100;
			if (bonusValue <= 0) {
				bonusValue = 0;
				screenTicks = 0;
			}
		} else if (bonusValue == 0 && screenTicks > 20) {
			heroHp = heroMaxHp;
			heroEnergy = 0;
			currentSlot = (short) ((Integer) pendingArgs[0]).intValue();
			currentStage = (short) ((Integer) pendingArgs[1]).intValue();
			slotNames[currentSlot] = scriptStrings[((Integer) pendingArgs[2]).intValue()];
			slotUnlocked[currentSlot] = true;
			slotStages[currentSlot] = currentStage;
			saveGame();
			// The stage is released here, and the load below then reloads it, or goes to the slot
			// screen when the Boolean argument is true.
			releaseScreen(10);
			if (!((Boolean) pendingArgs[3]).booleanValue()) {
				getInstance().goTo(10, 0xf, null);
			} else {
				getInstance().goTo(21, 0xf, null);
			}
		}
	}

	private void paintRating(Painter painter, Graphics g) {
		paintGame(painter, g);
		g.drawImage(getImage(0), 104, 60, 17);
		painter.drawNumber(getImage(2), String.valueOf(bonusValue), "0123456789", 104, 80, digitWidth, 13, 17, 0, 8);
		g.drawImage(getImage(1), 104, 93, 17);
		if (bonusValue == 0) {
			int starsWidth = slotStars[currentSlot] * 21;
			// anchorOffset returns the x offset in the high 16 bits and the y offset in the low 16
			// bits; the stars row, 21 pixels per star, is placed from them.
			int offset = Painter.anchorOffset(17, 0, starsWidth, 19);
			int starsX = 104 - ((short) (offset >> 16) & 0xffff);
			int starsY = 115 - (short) (offset & 0xffff);

			for (int i = 0; i < slotStars[currentSlot]; i++) {

				g.drawImage(getImage(3), starsX, starsY, 0);
				starsX = starsX + 21;
			}
		}
	}

	/**
	 * Actors whose data has flag 0x4 are activated once all enemies are down.
	 */
	private static void activateExits() {
		for (int i = 0; i < monsterCount; i++) {
			Actor monster = monsters[i];
			if (monster != null && monster.data != null
					&& ((monster.data.flags & 0x4) != 0)) {
				monster.activate();
			}
		}
	}

	// 列表中的敌人全部倒下时返回 true
	public static boolean allEnemiesDown() {
		// Counts downed actors; an empty list gives false, so a stage without listed enemies
		// cannot be won this way.
		int k = 0;
		for (int i = 0; i < monsterList.size; i++) {
			Actor monster = (Actor) monsterList.get(i);
			if (monster.hp <= 0)
				k++;
		}
		if (k == monsterList.size) {
			if (k > 0)
				return true;
		}
		return false;
	}

	private static void paintHud(Graphics g) {
		// The last boss in the list is the one shown.
		Actor boss = null;
		for (int i = 0; i < monsterList.size; i++) {
			Actor monster = (Actor) monsterList.get(i);
			if (monster.isBoss)
				boss = monster;
		}
		if (boss != null) {
			g.drawImage(getImage(28), 188, 31, 0);
			// The clip starts 100 - hp percent right of x 85, so at half HP the bar is shown from
			// x 135 onward.
			g.setClip(85 + (100 - boss.hp * 100 / boss.maxHp), 35, 100, 208);
			g.drawImage(getImage(26), 85, 35, 0);
			g.setClip(0, 0, 208, 208);
		}
	}

	/**
	 * The banner rises 2 pixels per tick until bannerTicks starts counting, then is held for about
	 * 40 ticks before endBanner. The threshold depends on whether bannerX is wider than the
	 * 208-pixel screen.
	 */
	private static void updateBanner() {
		if (bannerTicks == 0)
			bannerY = bannerY - 2;
		if (bannerX <= 208) {
			// Scrolling stops once bannerTicks leaves 0; bannerTicks++ > 40 first holds on the
			// 42nd tick at the threshold.
			if (bannerY <= bannerX && bannerTicks++ > 40) {
				menuReady = true;
				endBanner();
				return;
			}
		} else if (bannerY <= -(bannerX - 208) && bannerTicks++ > 40) {
			menuReady = true;
			endBanner();
		}
	}

	/**
	 * Drops the banner image from the cache, and if an exit is pending loads the menu with all
	 * flags and a one-tick blocking fade.
	 */
	private static void endBanner() {
		bannerActive = false;
		bannerLines = null;
		menuReady = true;
		releaseImage(bannerImage);
		bannerImage = null;
		if (getInstance().pendingExit) {
			getInstance().goTo(4, 0xf, null);
			getInstance().pendingExit = false;
			clearScreenFx();
		}
	}

	private static void paintBanner(Painter painter, Graphics g) {
		if (bannerFill) {
			g.setColor(0);
			g.fillRect(0, 0, 208, 208);
		}
		if (bannerImage != null) {
			painter.drawImage(bannerImage, 104, 104, 0, 3);
		}
		// Each line is drawn in dark grey one pixel lower right, then in white, for a shadow.
		for (int i = 0; i < bannerLines.length; i++) {
			g.setColor(0x333333);
			g.drawString(bannerLines[i], 105, i * lineHeight + bannerY + 1,
					17);
			g.setColor(0xffffff);
			g.drawString(bannerLines[i], 104, i * lineHeight + bannerY,
					17);
		}
	}

	private static void updateBannerInput() {
		// 64 closes the banner at once.
		if (BaseCanvas.isKeyPressed(64)) {
			BaseCanvas.clearKeys();
			endBanner();
		}
	}

	/**
	 * A dark box with a lighter top edge and a mid-tone left edge.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width,
			int height) {

		g.setColor(0x111310);
		g.fillRect(x, y, width, height);

		g.setColor(0x61615A);
		g.drawLine(x, y, x + width, y);

		g.setColor(0x3F3F3C);
		g.drawLine(x, y, x, y + height);
	}

	/**
	 * The first flag makes the message modal (it takes input, tick and paint) and the second makes
	 * it vanish after 31 ticks; a modal timed message cannot be dismissed by key.
	 */
	private void showMessage(String msg, boolean showTextOnly, boolean autoHide) {
		messageWaitsKey = showTextOnly;
		messageActive = true;
		messageText = msg;
		messageTicks = 0;
		messageTimed = autoHide;
		// Centred with 2 pixels of padding on each side; on the game screen it sits at y 69,
		// otherwise it is centred vertically.
		messageX = (208 - (textFont.stringWidth(messageText) + 4)) >> 1;
		if (screen == 10) 
		{
			messageY = 69;
			return;
		}
		messageY = (208 - (lineHeight + 4)) >> 1;
		
	}


	private void clearMessage() {
		messageText = null;
	}

	private void hideMessage() {
		messageActive = false;
		clearMessage();
	}

	private void tickMessage() {
		if (messageTimed) {
			messageTicks++;
			if (messageTicks > 30) {
				hideMessage();
			}
		}
	}

	private void updateMessageInput() {
		if (messageWaitsKey && !messageTimed) {
			// Key 16 closes a modal message that has no timer.
			if (BaseCanvas.isKeyPressed(16)) {
				hideMessage();
				BaseCanvas.clearKeys();
			}
		}
	}

	private void paintMessage(Painter painter, Graphics g) {
		if (!messageActive)
			return;

		int boxW = textFont.stringWidth(messageText) + 4;
		int boxH = lineHeight + 4;

		g.setColor(0x111310);
		g.fillRect(messageX, messageY, boxW, boxH);

		g.setColor(0xffffff);
		g.drawRect(messageX, messageY, boxW, boxH);

		g.setColor(0xffffff);
		g.drawString(messageText, messageX + 2, messageY + 2, 0);

		// 等待按键时，按钮提示
		if (messageWaitsKey && !messageTimed) {
			paintConfirmButton(painter);
			paintBackButton(painter);
		}
	}

	/**
	 * Setup for screen 20: opens the menu with the cursor on the first entry.
	 */
	private static void startGameMenu() {
		gameMenuOpen = true;
		pauseCursor = 0;
	}

	private void openGameMenu() {
		// Flag 4 only, so the stage stays loaded and can be painted under the menu.
		goTo(20, 4, null);
	}

	private void closeGameMenu() {
		gameMenuOpen = false;
		// Flags 0 switch back inline without release or setup, so the game resumes where it was.
		goTo(10, 0, null);
		if (soundOn) { 
			playSong(currentSong, currentLoop); 
		}
		else
		stopMusic();
	}

	private void paintGameMenu(Painter painter, Graphics g) {
		paintGame(painter, g); 
		g.setColor(0x71789E);
		g.fillRect(0, 0, 208, 208);
		g.setColor(0x060505);
		g.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);

		if (purchaseMode) {
			for (int i = 0; i < purchaseItems.length; i++) {
				if (i == pauseCursor) {
					g.setColor(0xC7B670);
				} else {
					g.setColor(0xffff00); // 文字黄
				}
				g.drawString(purchaseItems[i], textX, textY + i * lineHeightPx,
						0);
			}
		} else {
			for (int i = 0; i < pauseItems.length; i++) {
				if (i == pauseCursor) {
					g.setColor(0xC7B670);
				} else {
					g.setColor(0xffff00); // 文字黄
				}
				g.drawString(pauseItems[i], textX, textY + i * lineHeightPx,0);
			}
		}
		paintConfirmButton(painter);
		paintNoButton(painter);
	}

	private void updateGameMenu() {
		// In purchase mode, keys 4 and 8 move within purchaseItems and 64 goes back to the pause
		// list. Both items require store.isActivated(1, 1), and the second is bought only if
		// isActivated(2, 1) is false.
		if (purchaseMode) {
			if (BaseCanvas.isKeyPressed(4)) {
				if (pauseCursor > 0) {
					pauseCursor--;
					return;
				}
			} else if (BaseCanvas.isKeyPressed(8)) {
				if (pauseCursor + 1 < purchaseItems.length) {
					pauseCursor++;
					return;
				}
			} else if (BaseCanvas.isKeyPressed(48)) {
				if (purchaseItems[pauseCursor].equals("药品大礼包")) {
					if (store.isActivated(1, 1)) {
						store.purchase(3, false);
					} 
					else {
						showMessage("请先激活正版", true, true);
					}
					return; 
				}
				if (purchaseItems[pauseCursor].equals("激活星之键")) {
					if (store.isActivated(1, 1)) {
						if (!store.isActivated(2, 1)) {
							store.purchase(2, false);
						} 
						else {
							showMessage("星之健已激活", true, true);
						}
					} else {
						showMessage("请先激活正版", true, true);
					}
						return;
				} 
			} else if (BaseCanvas.isKeyPressed(64)) {
					purchaseMode = false;
					pauseCursor = 0;
			}
			return;
		}
		// Pause list: items are matched by text to resume, open help, ask before returning to the
		// menu, or ask before exiting; 64 also resumes.
		if (BaseCanvas.isKeyPressed(4)) {
			if (pauseCursor > 0) {
				pauseCursor--;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(8)) {
			if (pauseCursor + 1 < pauseItems.length) {
				pauseCursor++;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(48)) {
			if (pauseItems[pauseCursor].equals("回到游戏")) {
				closeGameMenu();
				return;
			} else if (pauseItems[pauseCursor].equals("游戏帮助")) {
				goTo(6, 4, null);
				return;
			} else if (pauseItems[pauseCursor].equals("回主菜单")) {
				showReturnConfirm();
				return;
			} else if (pauseItems[pauseCursor].equals("声音开关")) {
				soundOn = !soundOn;
				return;
			} else if (pauseItems[pauseCursor].equals("退出游戏")) {
				GameCanvas.getInstance().showExitConfirm();
				return;
			} else if (pauseItems[pauseCursor].equals("短信商城")) {
				purchaseMode = true;
				pauseCursor = 0;
				return;
			}
		} else if (BaseCanvas.isKeyPressed(64)) {
			closeGameMenu();
		}
	}

	/**
	 * Flags 0 and 1 start at 1 and the other 98 at 0; these flags are saved and loaded with the
	 * game.
	 */
	private static void resetFlags() {
		flags[0] = 1;
		flags[1] = 1;
		flags[2] = 0;
		flags[3] = 0;
		for (int i = 4; i < flags.length; i++)
			flags[i] = 0;
	}

	/**
	 * The archive is opened once only to read its entry count, which sizes the player table before
	 * each entry is prepared.
	 */
	private static void initPlayers() {
		if (null == players) {
			try {
				DataInputStream dis = openStream(musicPath, 0);
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			players = new Player[entryCount];
		}
		for (int i = 0; i < entryCount; i++) {
			preparePlayer(i);
		}
	}

	private static void preparePlayer(int index) {
		if (players[index] == null) {
			try {
				DataInputStream dis = openStream(musicPath, index);
				// Length comes from the index table just read by openStream; the entry is played
				// as MIDI from memory.
				byte[] data = new byte[entryLength(index)];
				dis.readFully(data);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				players[index] = Manager.createPlayer(bais, "audio/midi");
				players[index].realize();
				players[index].addPlayerListener(GameCanvas.getInstance());
				// Volume is set on player 0's control, so index 0 has to be prepared first, as
				// initPlayers does.
				VolumeControl vc = (VolumeControl) players[0].getControl("VolumeControl");
				vc.setLevel(80);
				dis.close();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastPlayTime = System.currentTimeMillis();
		}
	}

	public static void playSong(int id, int loop) {
		// Nothing plays while sound is off or for a negative id.
		if (!soundOn)
			return;

		if (id < 0) return;

		if (players == null) {
			try {
				DataInputStream dis = openStream(musicPath, 0);
				dis.close();
				players = new Player[entryCount];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		preparePlayer(id);
		// Player state 400 is STARTED, so asking for the song already playing does nothing.
		if (id == currentSong && players[id] != null && players[id].getState() == 400)
			return;
		
		if (players[currentSong] == null || players[currentSong].getState() == 400) {
			stopMusic();
		}
		try {
			// A start within 100 ms of the last player creation or stop waits 100 ms first.
			if (System.currentTimeMillis() - lastPlayTime < 100L) {
				Thread.sleep(100L);
			}
			currentLoop = loop;
			currentSong = id;
			// A loop count of -1 repeats the song without end.
			players[id].setLoopCount(loop);
			players[id].start();
		} catch (Exception e) {
			Log.error(e, "");
		}
	}

	/**
	 * Stopping keeps the player for a later restart; with closeAll it is closed and set to null,
	 * so preparePlayer builds it again.
	 */
	private static void stopPlayer(int id, boolean closeAll) {
		if (id < 0 || players == null || players[id] == null)
			return;

		try {
			players[id].stop();
			if (closeAll) {
				players[id].close();
				players[id] = null;
				System.gc();
			}
			lastPlayTime = System.currentTimeMillis();
		} catch (Exception e) {
			Log.error(e, "");
		}
	}

	public static void stopMusic() {
		stopPlayer(currentSong, false);
	}

	/**
	 * Every player event pops the next {song, loop} pair from songQueue, if there is one.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (!songQueue.isEmpty()) {
			int[] next = (int[]) songQueue.get(0);
			songQueue.remove(0);
			playSong(next[0], next[1]);
		}
	}

	/**
	 * Reads an unsigned short count followed by that many UTF strings; a failure leaves the table
	 * partly or wholly unset.
	 */
	private static void loadScriptStrings() {
		try {
			DataInputStream dis = new DataInputStream(
					scriptPath.getClass().getResourceAsStream(scriptPath));
			int count = dis.readUnsignedShort();
			scriptStrings = new String[count];
			for (int i = 0; i < count; i++) {
				scriptStrings[i] = dis.readUTF();
				System.out.println(scriptStrings[i]);
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	private static void loadMapData(int id) {
		try {
			DataInputStream dis = openStream(mapPath, id);
			mapData = new byte[entryLength(id)];
			dis.readFully(mapData, 0, mapData.length);
			dis.close();
			System.gc();
		} catch (Exception e) {
			Log.error(e, "");
		}
	}

	/**
	 * Layout: a one-byte tile count and that many bytes, a 2-byte count of animation ids and the
	 * ids, a 2-byte sprite count, then one record per sprite.
	 */
	private static void readMapHeader() {
		int startOffset = 0;

		tileCount = byteAt(mapData, 0);
		startOffset++;

		tileData = new byte[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tileData[i] = byteAt(mapData, startOffset);
			startOffset++;
		}

		extraCount = readIntBytes(mapData, startOffset, 2); // 两字节
		startOffset = startOffset + 2;

		extraIds = new short[extraCount];
		for (int i = 0; i < extraCount; i++)
		{
			extraIds[i] = (short) readIntBytes(mapData, startOffset, 2); // 两字节
			startOffset = startOffset + 2;
		}

		spriteCount = readIntBytes(mapData, startOffset, 2);
		startOffset = startOffset + 2;

		spriteStarts = new int[spriteCount];
		spriteParams = new short[spriteCount * 4];
		spriteOffsets = new int[spriteCount];

		for (int i = 0; i < spriteCount; i++) {
			spriteStarts[i] = startOffset;
			// Each record starts with a 2-byte length L, holds a 4-byte value at offset 4 and four
			// 2-byte parameters at offsets 14, 16, 18 and 20, and takes 6 + L bytes; L = 20 puts
			// the next record 26 bytes later.
			spriteOffsets[i] = readIntBytes(mapData, startOffset + 4, 4);
			spriteParams[i * 4] = (short) readIntBytes(mapData, startOffset + 10 + 3 + 1, 2);
			spriteParams[i * 4 + 1] = (short) readIntBytes(mapData, startOffset + 12 + 3 + 1, 2);
			spriteParams[i * 4 + 2] = (short) readIntBytes(mapData, startOffset + 14 + 3 + 1, 2);
			spriteParams[i * 4 + 3] = (short) readIntBytes(mapData, startOffset + 16 + 3 + 1, 2);

			startOffset += 6 + readIntBytes(mapData, startOffset, 2);
		}

		// The layer block follows the last record.
		mapOffset = startOffset;
		monsterCount = spriteCount;
	}

	private static void clearMapData() {
		tileCount = 0;
		tileData = null;
		spriteCount = 0;
		extraCount = 0;
		extraIds = null;
		spriteOffsets = null;
		spriteStarts = null;
		spriteParams = null;
	}

	private static void clearTileData() {
		layerCount = 0;
		layerX = null;
		layerY = null;
		layerTiles = null;
		layerData = null;
	}

	/**
	 * Per layer: a 2-byte value, a one-byte entry count, then per entry a 2-byte value, a one-byte
	 * size and size * 10 bytes of data copied out of mapData.
	 */
	private static void readTileLayers() {
		int pos = mapOffset;
		layerCount = byteAt(mapData, pos);
		if (layerCount == 0)
			return;

		pos++;
		layerX = new short[layerCount];
		layerY = new short[layerCount];
		layerTiles = new short[layerCount][];
		layerData = new byte[layerCount][][];

		for (int i = 0; i < layerCount; i++) {
			layerX[i] = shortAt(mapData, pos);
			pos = pos + 2;

			byte y = byteAt(mapData, pos);
			pos++;
			layerY[i] = y;

			layerTiles[i] = new short[y];
			layerData[i] = new byte[y][];

			for (int j = 0; j < y; j++) {
				layerTiles[i][j] = shortAt(mapData, pos);
				pos = pos + 2;

				byte size = byteAt(mapData, pos);
				pos++;

				layerData[i][j] = new byte[size * 10];
				copyBytes(mapData, pos, layerData[i][j]);
				pos += layerData[i][j].length;
			}
		}
	}

	private static void clearSprites() {
		spriteImages = null;
		animations = null;
		animationCount = 0;
		animationFlags = null;
	}

	private static void clearAnimation(int typeId) {
		if (animations == null)
			return;
		animations[typeId] = null;
	}

	/**
	 * Drops the images of this type and the image references of every live actor of that type, so
	 * both can be collected.
	 */
	private static void releaseSpriteImages(int typeId) {
		if (animations != null && animations[typeId] != null) {
			AnimationData data = animations[typeId];
			for (int i = 0; i < data.imageIds.length; i++) {
				int idx = data.imageIds[i];
				spriteImages[idx] = null;
				for (int j = 0; j < monsterCount; j++) {
					if (monsters[j].typeId == typeId)
						monsters[j].images = null;
				}
			}
			System.gc();
		}
	}

	/**
	 * Type 0x16 is redirected to heroType. The table is sized from the short count at the start
	 * of the file on first use. Errors leave the slot null.
	 */
	public static AnimationData loadAnimation(int typeId) {
		// The animation archive starts with a short count that sizes the table once.
		DataInputStream dis;
		try {
			if (animations == null) {
				dis = openResource(animationPath);
				animationCount = dis.readShort();
				dis.close();
				animations = new AnimationData[animationCount];
				animationFlags = new int[animationCount];
			}
			if (typeId == 0x16 && heroType != typeId)
				typeId = heroType;
			if (animations[typeId] == null) {
				dis = openStream(animationPath, typeId);
				dis.readUnsignedShort();

				AnimationData data = new AnimationData();
				data.load(dis);
				dis.close();
				animations[typeId] = data;
				animationFlags[typeId] = data.flags;
			}
			loadSpriteImages(typeId);
		} catch (Exception e) {
		}
		return animations[typeId];
	}

	/**
	 * Data flag bit 1 means the type loads no images; otherwise each missing image it names is
	 * loaded and shared by index.
	 */
	public static void loadSpriteImages(int typeId) {
		if (spriteImages == null)
			spriteImages = new Image[spritePaths.length];
		AnimationData data = animations[typeId];
		if ((data.flags & 1) == 0) {
			for (int i = 0; i < data.imageIds.length; i++) {
				int idx = data.imageIds[i];
				try {
					if (spriteImages[idx] == null) {
						spriteImages[idx] = Image.createImage("/"
								+ spritePaths[idx]);
					}
				} catch (IOException e) {
					Log.error(e, "  image");
				}
			}
		}
	}

	/**
	 * Puts every pool actor back into an unused state without reallocating the pool.
	 */
	private static void resetMonstersAll() {
		visibleCount = 0;
		monsterCount = 0;
		for (int i = 0; i < maxMonsters; i++) {
			monsters[i].reset();
			monsters[i].images = null;
			monsters[i].slot = -1;
		}
	}

	/**
	 * freeIndex equal to maxMonsters means no spawned actor is waiting at the top of the pool.
	 */
	private static void initMonsters() {
		visibleCount = 0;
		monsterCount = 0;
		monsters = new Actor[maxMonsters];
		visibleMonsters = new Actor[maxMonsters];

		for (int i = 0; i < maxMonsters; i++) {
			monsters[i] = new Actor();
			monsters[i].slot = -1;
		}
		freeIndex = maxMonsters;
		pendingSpawns = 0;
	}

	/**
	 * The new actor waits at the top of the pool and joins the live range and the visible list on
	 * the next updateGame.
	 */
	public static Actor spawnMonster(int typeId, int param) {
		loadAnimation(typeId);
		loadSpriteImages(typeId);
		freeIndex--;
		Actor monster = monsters[freeIndex].init(freeIndex, typeId, param);
		monsters[freeIndex].start();
		pendingSpawns++;
		return monster;
	}

	private static void swapMonsters(Actor[] list, int idxA, int idxB) {
		Actor temp = list[idxB];
		list[idxB] = list[idxA];
		list[idxA] = temp;
	}

	public static Actor getMonster(int baseIdx) {
		return monsters[baseIdx];
	}

	private static void removeMonster(int monsterIndex) {
		Actor temp;
		// Actors placed by the map keep their index; they are reset and marked with flag 28.
		if (monsterIndex < spriteCount) {
			int slot = monsterIndex;
			monsters[monsterIndex].reset();
			monsters[monsterIndex].slot = slot;
			monsters[monsterIndex].setFlag(28, true);
		} else {
			// A spawned actor is moved to the end of the live range by swaps, shifting the actors
			// after it down one index, and the live count shrinks by one.
			for (int j = monsterIndex; j < monsterCount && monsterIndex < monsterCount; j++) {
				if (monsters[j + 1].slot > -1) {
					monsters[j + 1].slot--;
					monsters[j].slot = -1;
					monsters[j].reset();
					temp = monsters[j + 1];
					monsters[j + 1] = monsters[j];
					monsters[j] = temp;
				}
			}
			monsterCount--;
		}
		refreshVisible();
	}

	private static void addVisibleMonster(int idx) {
		Actor monster = monsters[idx];
		// Drawn only if the actor has a slot, hasFlag(80) is false, and it has data without flag
		// bit 1.
		if (monster.slot > -1 && !monster.hasFlag(80)
				&& monster.data != null
				&& ((monster.data.flags & 0x1) == 0)) {
			visibleMonsters[visibleCount] = monster;
			visibleCount++;
		}
	}

	public static void refreshVisible() {
		visibleCount = 0;
		for (int i = 0; i < monsterCount; i++)
			addVisibleMonster(i);
	}

	/**
	 * Text is wrapped to the full 208-pixel width; keys are cleared so the press that opened the
	 * story does not turn its first page.
	 */
	public static void showStoryText(String title, String content) {
		storyActive = true;
		storyDone = false;
		storyPage = 0;
		storyTitle = title;
		storyLines = TextUtil.wrap(content, textFont, 208, '^');
		storyLineCount = storyLines.length;
		BaseCanvas.clearKeys();
	}

	private static void paintStoryBox(Painter painter, Graphics g) {
		if (!storyActive)
			return;
		// The portrait and title box appear only when storyImage is set.
		if (storyImage != null) {
			painter.drawImage(storyImage, 2, 11, 0, 0);
			g.setColor(0);
			g.fillRect(60, STORY_TITLE_Y, STORY_TITLE_W, STORY_TITLE_H);
			g.setColor(0xC6C6C6);
			g.drawRect(60, STORY_TITLE_Y, STORY_TITLE_W, STORY_TITLE_H);
			g.setColor(0xF3C31D);
			g.drawString(storyTitle, 62, STORY_TITLE_Y + 2, 0);
		}
		g.setColor(0);
		g.fillRect(-2, 69, 210, STORY_BOX_H);
		g.setColor(0xC6C6C6);
		g.drawRect(-2, 69, 210, STORY_BOX_H);
		g.setColor(0xffffff);
		// Two lines per page, starting at line storyPage * 2.
		for (int i = 0; i < 2; i++) {
			int line = storyPage * 2 + i;
			if (line < storyLineCount) {
				g.drawString(storyLines[line], 0, 69 + lineHeight * i + 2, 0);
			}
		}
	}

	private static void clearStoryFlags() {
		storyActive = false;
		storyDone = true;
		storyPage = 0;
		storyLineCount = 0;
	}

	public static void clearStoryText() {
		clearStoryFlags();
		storyTitle = null;
		storyLines = null;
		storyImage = null;
	}

	private static void tickStoryPage() {
		if (BaseCanvas.isKeyPressed(16)) {
			BaseCanvas.clearKeys();
			// Pages are lines / 2 rounded up, so 5 lines give 3; a press on the last page sets
			// storyDone, but storyActive stays set until clearStoryText runs.
			int maxPage = storyLineCount / 2
					+ (storyLineCount % 2 == 0 ? 0 : 1);
			if (storyPage + 1 < maxPage) {
				storyPage++;
			} else {
				storyDone = true;
			}
		}
	}

	/**
	 * Kind -1 gives a one-tick hold: -1 % 2 is -1 in Java, so tickScreenFx takes the counting-down
	 * branch, and the step goes from 0 to -1 and ends on the first tick, while paintFadeFx draws
	 * nothing for -1.
	 */
	private static void clearScreenFx() {
		fadeKind = -1;
		fadeStep = 0;
		fadeActive = true;
		fadeDone = false;
	}

	/**
	 * Odd kinds count from 0 up to 10, and even kinds from 10 down below 0.
	 */
	public static void startFade(int kind) {
		fadeKind = kind;
		fadeStep = 10;
		if (kind % 2 == 1)
			fadeStep = 0;
		fadeActive = true;
		fadeDone = false;
	}

	private static void tickScreenFx() {
		if (!fadeActive)
			return;

		if (fadeKind % 2 == 1) {
			if (++fadeStep >= 10) {
				fadeDone = true;
				fadeActive = false;
				fadeStep = 10;
			}
		} else {
			if (--fadeStep < 0) {
				fadeDone = true;
				fadeActive = false;
				fadeStep = 0;
			}
		}
	}

	private static void paintFadeFx(Graphics g) {
		if (fadeKind == -1)
			return;
		int amount;
		g.setColor(0x090909);
		// amount is a 16.16 fraction of the screen: step 5 gives 32768, a 104-pixel square from
		// the top-left corner.
		amount = Math.min(fadeStep * 65536 / 10, 65536);

		if (!fadeDone) {
			g.fillRect(0, 0, 208 * amount / 65536, 208 * amount / 65536);
		} else if (fadeKind % 2 == 1) {
			g.fillRect(0, 0, 208, 208);
		}
	}

	private static void initView() {
		// A 208x208 view with its centre at (104, 104), bounded by the whole map.
		viewport = new Camera(0, 0, 208, 208, 104, 104);
		viewport.setBounds(0, 0, mapPixelW, mapPixelH);
	}

	/**
	 * The bounds are clamped to the map and then widened to at least the view size; x1 -20 becomes
	 * 0, and x2 150 becomes 208 for a 208-wide view.
	 */
	public static void setViewport(int x1, int y1, int x2, int y2) {
		if (x1 < 0)
			x1 = 0;
		if (y1 < 0)
			y1 = 0;
		if (x2 > mapPixelW)
			x2 = mapPixelW;
		if (y2 > mapPixelH)
			y2 = mapPixelH;
		if (x2 - x1 < viewport.width)
			x2 = x1 + viewport.width;
		if (y2 - y1 < viewport.height)
			y2 = y1 + viewport.height;
		System.out.println("" + x1 + " " + y1 + " " + x2 + " " + y2);
		viewport.setBounds(x1, y1, x2, y2);
	}

	private static void setPlayerSprite(Actor sprite) {
		GameCanvas.playerSprite = sprite;
		// A blank actor stands in for null so the follow calls have coordinates to read.
		if (GameCanvas.playerSprite == null)
			GameCanvas.playerSprite = new Actor();
		viewport.followX(GameCanvas.playerSprite.x, 0, 0, true);
		viewport.followY(GameCanvas.playerSprite.z, 0, 0, true);
		viewChanged = viewport.update();
		viewDirty = true;
	}

	private static void releaseView() {
		viewport = null;
		playerSprite = null;
	}

	private static void releaseStage() {
		tilesPerRow = null;
		layerCols = null;
		layerRows = null;
		tileW = null;
		tileH = null;
		tileMap = null;
	}

	/**
	 * Layout: an unsigned byte layer count, then per layer a flag byte, two shorts, tile width and
	 * height bytes and the tile values. The last layer's values are single bytes, the others
	 * shorts, and its flag later decides whether the map is isometric.
	 */
	private static void loadStageFile(short stageId) {
		try {
			currentStage = stageId;
			DataInputStream dis = openStream(stagePath, stageId);
			layerTotal = dis.readUnsignedByte();

			layerFlags = new byte[layerTotal];
			layerCols = new short[layerTotal];
			layerRows = new short[layerTotal];
			tileW = new byte[layerTotal];
			tileH = new byte[layerTotal];
			tileMap = new short[layerTotal][][];

			for (int i = 0; i < layerTotal; i++) {
				layerFlags[i] = dis.readByte();
				layerRows[i] = dis.readShort();
				layerCols[i] = dis.readShort();
				tileW[i] = dis.readByte();
				tileH[i] = dis.readByte();
				tileMap[i] = new short[layerCols[i]][layerRows[i]];
				// 最后一层按字节存储
				if (i + 1 == layerTotal) {
					for (int c = 0; c < layerCols[i]; c++) {
						for (int r = 0; r < layerRows[i]; r++) {
							tileMap[i][c][r] = dis.readByte();
						}
					}
				} else {
					for (int c = 0; c < layerCols[i]; c++) {
						for (int r = 0; r < layerRows[i]; r++) {
							tileMap[i][c][r] = dis.readShort();
						}
					}
				}
			}
			dis.close();

			System.gc();
		} catch (Exception e) {
			Log.error(e,"");
		}
	}

	private static void initStage() {
		// At least three layers are expected, since layer 2's size is read here.
		mapRows = layerCols[0];
		mapCols = layerRows[0];
		tileWidth = tileW[0];
		tileHeight = tileH[0];

		mapPixelW = mapCols * tileWidth;
		mapPixelH = mapRows * tileHeight;

		layer2Cols = layerCols[2];
		layer2Rows = layerRows[2];
		layer2TileW = tileW[2];
		layer2TileH = tileH[2];
		layer2Area = layer2Cols * layer2TileW;

		// The buffer holds the screen plus one tile, rounded to whole tiles: 16-pixel tiles give
		// 208 + 16 = 224, and 24-pixel tiles give 9 * 24 + 24 = 240.
		bufferW = (208 + 208 % tileWidth) / tileWidth * tileWidth
				+ tileWidth;
		bufferH = (208 + 208 % tileHeight) / tileHeight * tileHeight
				+ tileHeight;

		tileColsVisible = bufferH / tileHeight;
		tileRowsVisible = bufferW / tileWidth;

		if (useBuffer) {
			bufferImage = Image.createImage(bufferW, bufferH);
			bufferGraphics = bufferImage.getGraphics();
		}

		loadTileImages();
		isometric = layerFlags[layerTotal-1] == 1;
		// shiftX stays 4, and shiftY is 3 on an isometric map and 4 otherwise, so the tile maths
		// assumes 16-pixel-wide tiles 8 or 16 pixels high.
		if (isometric) {
			shiftX = 4;
			shiftY = 3;
		} else {
			shiftX = 4;
			shiftY = 4;
		}

		viewDirty = true;
	}

	/**
	 * One image per layer; consecutive layers with the same path index share one Image.
	 */
	private static void loadTileImages() {
		tileImages = new Image[tileIndexMap[currentStage].length];
		tilesPerRow = new byte[tileImages.length];

		for (int i = 0; i < tileImages.length; i++) {
			try {
				short idx = tileIndexMap[currentStage][i];
				if (i > 0 && tileIndexMap[currentStage][i - 1] == idx) {
					tileImages[i] = tileImages[i - 1];
				} else {
					tileImages[i] = Image.createImage("/"+ tilePaths[idx]);
				}
			} catch (IOException e) {
				Log.error(e,"/"+tilePaths[tileIndexMap[currentStage][i]]);
			}
			// A 256-pixel-wide image with 16-pixel tiles has 16 tiles per row.
			tilesPerRow[i] = (byte) (tileImages[i].getWidth() / tileW[i]);
		}
	}

	private static void releaseStageAll() {
		tileMap = null;
		tileImages = null;
		layerCols = null;
		layerRows = null;
		tileW = null;
		tileH = null;
		bufferImage = null;
		bufferGraphics = null;
		mapPainter = null;
		System.gc();
	}

	private void paintMap(Painter painter, Graphics g) {
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		int offX = viewport.getX();
		int offY = viewport.getY();
		int viewW = viewport.width;
		int viewH = viewport.height;
		// Columns use the shift while the start row uses a division, and the range is clamped to
		// the map.
		int startCol = offX >> shiftX;
		int endCol = (offX + viewW) >> shiftX;
		int startRow = offY / tileHeight;
		int endRow = (offY + viewH) >> shiftY;

		if (startRow < 0)
			startRow = 0;
		if (endRow >= mapRows)
			endRow = mapRows - 1;
		if (startCol < 0)
			startCol = 0;
		if (endCol >= mapCols)
			endCol = mapCols - 1;

		// In the ring buffer a tile lives at its column and row modulo the buffer size in tiles,
		// so scrolling redraws only the strips that came into view.
		if (useBuffer) {
			mapPainter = getCanvasPainter(bufferGraphics);
			if (viewDirty) {
				cachedX1 = startCol;
				cachedX2 = endCol;
				cachedY1 = startRow;
				cachedY2 = endRow;
				drawTiles(mapPainter, bufferGraphics, cachedX1, cachedY1,
						cachedX2, cachedY2, true, 0, 0);

				viewDirty = false;
			} else {
				// 只补画新露出的行列
				if (startCol != cachedX1 || endCol != cachedX2) {
					// Moving right draws the columns after the old end; otherwise the columns from
					// the new start to before the old start. This expects a move smaller than the
					// buffer between frames.
					if (endCol > cachedX2) {
						drawTiles(mapPainter, bufferGraphics, cachedX2 + 1,
								startRow, endCol, endRow, true, 0, 0);
					} else {
						drawTiles(mapPainter, bufferGraphics, startCol,
								startRow, cachedX1 - 1, endRow, true, 0, 0);
					}
					cachedX1 = startCol;
					cachedX2 = endCol;
				}
				if (startRow != cachedY1 || endRow != cachedY2) {
					if (endRow > cachedY2) {
						drawTiles(mapPainter, bufferGraphics, startCol,
								cachedY2 + 1, endCol, endRow, true, 0, 0);
					} else {
						drawTiles(mapPainter, bufferGraphics, startCol,
								startRow, endCol, cachedY1 - 1, true, 0, 0);
					}
					cachedY1 = startRow;
					cachedY2 = endRow;
				}
			}
			// The view is copied out of the buffer in one, two or four pieces, depending on
			// whether it wraps past the buffer's right or bottom edge. With bufferW 224 and offX
			// 100, bufX2 is 84, so 124 pixels come from x 100 and 84 from x 0, drawn at screen x
			// 124.
			int bufX1 = offX % bufferW;
			int bufY1 = offY % bufferH;
			int bufX2 = (offX + viewW) % bufferW;
			int bufY2 = (offY + viewH) % bufferH;

			// 环形缓冲，按跨边界情况分块绘制
			if (bufX2 > bufX1) {
				if (bufY2 > bufY1) {
					painter.drawRegion(bufferImage, bufX1, bufY1, viewW, viewH, 0,
							0, 0, 0);
				} else {
					painter.drawRegion(bufferImage, bufX1, bufY1, viewW,viewH - bufY2, 0, 0, 0, 0);

					painter.drawRegion(bufferImage, bufX1, 0, viewW, bufY2, 0,
							0, 0 + viewH - bufY2, 0);
				}
			} else {
				if (bufY2 > bufY1) {
					painter.drawRegion(bufferImage, bufX1, bufY1, viewW - bufX2,
							viewH, 0, 0, 0, 0);
					painter.drawRegion(bufferImage, 0, bufY1, bufX2, viewH, 0,
							0 + viewW - bufX2, 0, 0);
				} else {

					painter.drawRegion(bufferImage, bufX1, bufY1, viewW - bufX2,
							viewH - bufY2, 0, 0, 0, 0);
					painter.drawRegion(bufferImage, bufX1, 0, viewW - bufX2, bufY2,
							0, 0, 0 + viewH - bufY2, 0);
					painter.drawRegion(bufferImage, 0, bufY1, bufX2, viewH - bufY2,
							0, 0 + viewW - bufX2, 0, 0);
					painter.drawRegion(bufferImage, 0, 0, bufX2, bufY2, 0, 0 + viewW
							- bufX2, 0 + viewH - bufY2, 0);
				}
			}
		} else {
			// Without the buffer, tiles are drawn straight to the screen shifted by the view
			// offset.
			drawTiles(painter, g, startCol, startRow, endCol, endRow,
					false, offX, offY);
		}
		g.setClip(0, 0, oldW, oldH);
	}

	/**
	 * Draws layers 0 and 1. The low 12 bits of a value are tile number plus one, 0 being empty,
	 * and the high 4 bits are the transform given to drawRegion; 0x2005 is tile 4 with transform
	 * 2, taken from x 64, y 0 of a 16-tile-wide image.
	 */
	private static void drawTiles(Painter painter, Graphics g, int startCol,int startRow, int endCol, int endRow, boolean clearBg,int offX, int offY) {
		int row, col;
		int tileId, flipMode, tx, ty, imgX, imgY;
		g.setColor(0);

		if (clearBg) {
			for (row = startRow; row <= endRow; row++) {
				for (col = startCol; col <= endCol; col++) {
					short val = tileMap[0][row][col];
					tileId = ((val & 0xFFF) - 1);
					flipMode = (val & 0xF000) >> 12;
					tx = (col % tileRowsVisible) << shiftX;
					ty = (row % tileColsVisible) << shiftY;
					imgX = (tileId % tilesPerRow[0]) << shiftX;
					imgY = (tileId / tilesPerRow[0]) << shiftY;
					if (tileId >= 0) {
						painter.drawRegion(tileImages[0], imgX, imgY,tileWidth, tileHeight, flipMode, tx, ty, 0);
					}

					val = tileMap[1][row][col];
					tileId = ((val & 0xFFF) - 1);
					flipMode = (val & 0xF000) >> 12;
					tx = (col % tileRowsVisible) << shiftX;
					ty = (row % tileColsVisible) << shiftY;
					imgX = (tileId % tilesPerRow[1]) << shiftX;
					imgY = (tileId / tilesPerRow[1]) << shiftY;
					if (tileId >= 0) {
						painter.drawRegion(tileImages[1], imgX, imgY,tileWidth, tileHeight, flipMode, tx, ty, 0);
					}
				}
			}
		} else 
		{
			for (row = startRow; row <= endRow; row++) {
				for (col = startCol; col <= endCol; col++) {
					short val = tileMap[0][row][col];
					tileId = ((val & 0xFFF) - 1);
					flipMode = (val & 0xF000) >> 12;
					tx = col * tileWidth - offX;
					ty = row * tileHeight - offY;
					imgX = (tileId % tilesPerRow[0]) << shiftX;
					imgY = (tileId / tilesPerRow[0]) << shiftY;
					if (tileId >= 0) {
						painter.drawRegion(tileImages[0], imgX, imgY,tileWidth, tileHeight, flipMode, tx, ty,0);
					}
					
					val = tileMap[1][row][col];
					tileId = ((val & 0xFFF) - 1);
					flipMode = (val & 0xF000) >> 12;
					tx = (col << shiftX) - offX;
					ty = (row << shiftY) - offY;
					imgX = (tileId % tilesPerRow[1]) << shiftX;
					imgY = (tileId / tilesPerRow[1]) << shiftY;
					if (tileId >= 0) {
						painter.drawRegion(tileImages[1], imgX, imgY,tileWidth, tileHeight, flipMode, tx, ty,0);
					}
				}
			}
		}
	}

	/**
	 * Each array is written after its length as a short, then nine ints for hero type, stage and
	 * player values, then the flags; loadGame reads them back in this order, and Actor.player must
	 * exist when this runs.
	 */
	private static void saveGame() {
		try {
			RecordWriter record = new RecordWriter("zgccl");

			record.writeShort(slotStars.length);
			for (int i = 0; i < slotStars.length; i++) {
				short val = slotStars[i];
				record.writeShort(val);
			}

			record.writeShort(slotStages.length);
			for (int i = 0; i < slotStages.length; i++) {
				short val = slotStages[i];
				record.writeShort(val);
			}

			record.writeShort(slotUnlocked.length);
			for (int i = 0; i < slotUnlocked.length; i++) {
				boolean v = slotUnlocked[i];
				record.writeBoolean(v);
			}

			record.writeShort(slotNames.length);
			for (int i = 0; i < slotNames.length; i++) {
				String s = slotNames[i];
				record.writeUTF(s);
			}

			record.writeInt(heroType);
			record.writeInt(currentStage);
			record.writeInt(Actor.player.x);
			record.writeInt(Actor.player.z);
			record.writeInt(Actor.player.level);
			record.writeInt(Actor.player.hp);
			record.writeInt(Actor.player.energy);
			record.writeInt(Actor.player.maxHp);
			record.writeInt(Actor.player.maxEnergy);

			record.writeShort(flags.length);
			for (int i = 0; i < flags.length; i++) {
				short val = flags[i];
				record.writeShort(val);
			}
			record.save();

		} catch (Exception e) {
			Log.error(e, " ");
		}
	}

	/**
	 * Fields are read in the same order saveGame writes them. The seven ints written from the
	 * player come back into heroX through heroMaxEnergy.
	 */
	private static void loadGame() {
		try {
			RecordReader load = new RecordReader("zgccl");
			short count1 = load.readShort();
			for (int i = 0; i < count1; i++) {
				slotStars[i] = load.readShort();
			}
			short count2 = load.readShort();
			for (int i = 0; i < count2; i++) {
				slotStages[i] = load.readShort();
			}
			short count3 = load.readShort();
			for (int i = 0; i < count3; i++) {
				slotUnlocked[i] = load.readBoolean();
			}
			short count4 = load.readShort();
			for (int i = 0; i < count4; i++) {
				slotNames[i] = load.readUTF();
			}
			heroType = load.readInt();
			currentStage = (short) load.readInt();
			heroX = load.readInt();
			heroZ = load.readInt();
			heroLevel = load.readInt();
			heroHp = load.readInt();
			heroEnergy = load.readInt();
			heroMaxHp = load.readInt();
			heroMaxEnergy = load.readInt();
			short count5 = load.readShort();
			for (int i = 0; i < count5; i++) {
				flags[i] = load.readShort();
			}
			load.close();
		} 
		catch (Exception e) {
			Log.error(e, "!");
		}
	}

	/**
	 * Opening without create fails when the store does not exist, which returns false like an
	 * empty store.
	 */
	private static boolean hasSaveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("zgccl", false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			if (records <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Finds the isometric cell of layer 2 holding a pixel: inside the diamond centred in its
	 * rectangle gives an even row; otherwise the point is shifted by half a tile and gets an odd
	 * row. With 32x16 tiles, (16, 8) is a centre and gives column 0, row 0.
	 */
	private static int cellKey(int x, int y) {
		int cellX = (x / layer2TileW) * layer2TileW + layer2TileW / 2;
		int cellY = (y / layer2TileH) * layer2TileH + layer2TileH / 2;
		int dx = (x - cellX) * layer2TileH / 2;
		int dy = (y - cellY) * layer2TileW / 2;
		int col, row;

		if (Math.abs(dx) + Math.abs(dy) <= (layer2TileW * layer2TileH) / 4) {
			col = x / layer2TileW;
			row = (y / layer2TileH) * 2;
		} else {
			x = x - layer2TileW / 2;
			y = y - layer2TileH / 2;
			col = x / layer2TileW;
			row = (y / layer2TileH) * 2 + 1;

		}
		// Column in the high 16 bits, row in the low 16 bits, as gridKey also returns.
		return col << 16 | row;
	}

	private static int gridKey(int x, int y) {
		int gridX = x / tileWidth;
		int gridY = y / tileHeight;
		return (gridX << 16) | gridY;
	}

	/**
	 * The point is shifted by the map size so it stays positive, then turned into diagonal
	 * coordinates in half-tile units; the second value is in the low 16 bits and the first in the
	 * high bits.
	 */
	public static int tileKey(int x, int y) {
		x = x + mapPixelW;
		y = y + (mapPixelH + (layer2TileH >> 1));
		int tileSizeHalf = layer2TileW >> 1; 

		int halfX = x >> 1;
		int xDiv = (y + halfX) / tileSizeHalf;
		int yDiv = (y - halfX) / tileSizeHalf;

		return yDiv + (xDiv << 16); 
	}

	public static int tileIndex(int x, int y, int layer, boolean isometric, boolean useShift) 
	{
		int key;
		int col, row;
		// With useShift, x and y are already tile indices.
		if (useShift) {
			if (x >= 0 && y >= 0 && x < mapCols && y < mapRows)
				return tileMap[layer][y][x] - 1;
			return -1;
		}
		// Layer 2 takes pixels through gridKey, or through cellKey on an isometric map, and checks
		// them against layer 2's own size.
		if (layer == 2) {
			key = gridKey(x, y);
			if (isometric) key = cellKey(x, y);

			// The signed shift keeps a negative column negative, so it fails the bounds check.
			col = (key & ~0xFFFF) >> 16;
			row = key & 0xFFFF;

			if (col >= 0 && row >= 0 && col < layer2Rows && row < layer2Cols)
				return tileMap[layer][row][col] - 1;

			return -1;
		}
		key = gridKey(x, y);
		col = (key & ~0xFFFF) >> 16;
		row = key & 0xFFFF;

		// A stored 0 gives -1, the same result as a point outside the map.
		if (col >= 0 && row >= 0 && col < mapCols && row < mapRows)
			return tileMap[layer][row][col] - 1;

		return -1;
	}

	/**
	 * Both halves are sorted first. On an isometric map, the whole list is then reordered by
	 * pairwise swaps based on diagonal-grid overlap. Otherwise the halves are merged by depth.
	 */
	private void sortVisibleMonsters(Actor[] list, int count) {
		if (count > 1) {

			Actor[] left = new Actor[count >> 1];
			Actor[] right = new Actor[count - (count >> 1)];
			int i;
			for (i = 0; i < count >> 1; i++) {
				left[i] = list[i];
			}
			for (i = count >> 1; i < count; i++) {
				right[i - (count >> 1)] = list[i];
			}
			sortVisibleMonsters(left, count >> 1);
			sortVisibleMonsters(right, count - (count >> 1));
			if (isometric) {
				for (i = 0; i < count; i++) {
					for (int j = i + 1; j < count; j++) {
						int key1 = tileKey(list[i].x,
								list[i].z * list[i].zScale);
						short baseX1 = (short) (key1 & 0xffff);
						short baseY1 = (short) ((key1 >> 16) & 0xffff);
						int topY1 = baseY1 + list[i].bounds[2];
						int rightX1 = baseX1 + list[i].bounds[3];

						int key2 = tileKey(list[j].x,
								list[j].z * list[j].zScale);
						short baseX2 = (short) (key2 & 0xffff);
						short baseY2 = (short) ((key2 >> 16) & 0xffff);
						int topY2 = baseY2 + list[j].bounds[2];
						int rightX2 = baseX2 + list[j].bounds[3];
						if (rightX1 > baseX2 && topY1 > baseY2) {
							if (baseX1 < rightX2 && baseY1 < topY2) {

							} else {
								swapMonsters(list, i, j);
							}
						}
					}
				}
			} else {
				mergeMonsters(list, left, right, count >> 1, count
						- (count >> 1));
			}
		}
	}

	private void mergeMonsters(Actor[] list, Actor[] left, Actor[] right,
			int leftCount, int rightCount) {
		int indexLeft = 0;
		int indexRight = 0;
		// Merges by depth z * zScale; equal depths take the left item first, so the order of
		// equals is kept.
		for (int i = 0; i < leftCount + rightCount; i++) {
			if (indexLeft < leftCount && indexRight < rightCount
					&& compareMonsters(left[indexLeft], right[indexRight])) {
				list[i] = left[indexLeft];
				indexLeft++;
			} else if (indexLeft < leftCount && indexRight < rightCount
					&& !compareMonsters(left[indexLeft], right[indexRight])) {
				list[i] = right[indexRight];
				indexRight++;
			} else if (indexLeft >= leftCount) {
				list[i] = right[indexRight];
				indexRight++;
			} else if (indexRight >= rightCount) {
				list[i] = left[indexLeft];
				indexLeft++;
			}
		}
	}

	private static boolean compareMonsters(Actor left, Actor right) {
		if (left.z * left.zScale <= right.z
				* right.zScale) {
			return true;
		}
		return false;
	}

	
	/**
	 * Big-endian signed: bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
	 */
	public static short shortAt(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}

	public static byte byteAt(byte[] data, int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte[] src, int srcOffset, byte[] dest) {
		System.arraycopy(src, srcOffset, dest, 0, dest.length);
		return dest;
	}

	
	/**
	 * "/i" holds a short count and UTF sprite paths, a short count and UTF tile paths, a short
	 * stage count, one byte giving layers per stage plus one, then one unsigned byte per layer per
	 * stage; a byte of 4 means 3 layers.
	 */
	private static void loadImagePaths() {
		int offset = 0;
		String path = "/i";
		DataInputStream dis = openResource(path);
		try {
			short count1 = dis.readShort();
			spritePaths = new String[count1];
			for (int i = 0; i < count1; i++) {
				spritePaths[i] = dis.readUTF();
			}

			short count2 = dis.readShort();
			tilePaths = new String[count2];
			for (int i = 0; i < count2; i++) {
				tilePaths[i] = dis.readUTF();
			}

			short count3 = dis.readShort();
			tileIndexMap = new short[count3][];
			int count = dis.readByte() - 1;
			for (int i = 0; i < count3; i++) {
				tileIndexMap[i] = new short[count];
				for (int j = 0; j < count; j++) {
					tileIndexMap[i][j] = (short) dis.readUnsignedByte();
				}
			}
		} catch (IOException e) {
			Log.error("fi");
		}
		try {
			// closeStream also drops the archive index table.
			closeStream(dis);
		} catch (IOException e) {
		}
	}

	/**
	 * The cache is sized to match the name list, so getImage indices line up.
	 */
	private static void loadImageNames() {
		String path = "/in";
		DataInputStream dis = openResource(path);

		try {
			int count = dis.readUnsignedShort();
			imageNames = new String[count];
			imageCache = new Image[count];
			for (int i = 0; i < count; i++) {
				imageNames[i] = dis.readUTF();
			}
			dis.close();
		} catch (IOException e) {
			Log.error("lrn");
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A failed load is logged and returns null, and the next call tries again.
	 */
	private static Image getImage(int index) {
		if (imageCache[index] == null) {
			try {
				imageCache[index] = Image.createImage("/"
						+ imageNames[index]);
			} catch (IOException e) {
				Log.error(e, "!!! " + imageNames[index]);
			}
		}
		return imageCache[index];
	}

	private static void preloadImages(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			getImage(indices[i]);
		}
	}

	private static void releaseImageIds(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			imageCache[indices[i]] = null;
		}
	}

	private static void releaseImagesAll() {
		for (int i = 0; i < imageCache.length; i++) {
			imageCache[i] = null;
		}
	}

	/**
	 * Clears the first cache entry equal to the image, if any.
	 */
	private static void releaseImage(Image img) {
		if (img == null)
			return;
		for (int i = 0; i < imageCache.length; i++) {
			if (img.equals(imageCache[i])) {
				imageCache[i] = null;
				return;
			}
		}
	}

	private static void releaseImageAt(int index) {
		imageCache[index] = null;
	}

	/**
	 * Each frame polls input, ticks, paints and waits on serviceRepaints, then yields until 60 ms
	 * have passed; the second test ends the wait if the clock goes backwards. An exception in a
	 * frame is printed and the loop goes on.
	 */
	public final void run() {
		while (!quitting) {
			try {
				frameTime = System.currentTimeMillis();
				updateScreen();
				tickLogic();
				repaint();
				serviceRepaints();
				do {
					Thread.yield();
				} while (System.currentTimeMillis() < frameTime + 60L
						&& System.currentTimeMillis() >= frameTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		stopPlayer(currentSong, true);
		midlet.quit();
	}

	/**
	 * Only the in-game screen (10) and the game menu (20) pause. Music is always stopped, and a
	 * held move action is cleared.
	 */
	public final void hideNotify() {
		if (!paused) {
			if (Actor.player != null
					&& (Actor.player.getAction() == 1 || Actor
							.player.getAction() == 2)) {
				Actor.player.setActionState((byte) 0);
			}
			BaseCanvas.clearKeys();
		}
		if (screen == 10 || screen == 20) {
			paused = true;
		}
		// The player is closed and set to null, so playSong builds it again when music resumes.
		stopPlayer(currentSong, true);
	}

	/**
	 * While paused, music stays off until resumeGame.
	 */
	public final void showNotify() {

		// Music resumes except on screens that have no music of their own: game menu, exit check,
		// about, help, both exit prompts, and the intro.
		if (!paused && screen!=20 && screen!=36 && screen!=5 && screen!=6 && screen!=101 && screen!=100 && screen!=-111)
			playSong(currentSong, currentLoop);
	}

	/**
	 * String.class resolves the path against the resource root, so paths start with '/'.
	 */
	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	/**
	 * Archive layout: an unsigned short count, then count 6-byte entries (a 4-byte end offset and
	 * a 2-byte redirect), then the data. An entry starts where the one before it ends, at 0 for
	 * entry 0; a redirect other than 0xFFFF starts at entry redirect instead, and an end offset of
	 * -1 makes the search step back to earlier entries. With ends 100 and 250, entry 1 starts 100
	 * bytes into the data.
	 */
	private static DataInputStream openStream(String path, int index)
			throws Exception {
		DataInputStream dis = new DataInputStream(path.getClass()
				.getResourceAsStream(path));
		// This also overwrites entryCount and indexBytes on every open, so entryLength reads the
		// table of whichever file was opened last.
		entryCount = dis.readUnsignedShort();
		indexBytes = new byte[entryCount * 6];
		dis.readFully(indexBytes, 0, entryCount * 6);// 先读一段字节数据（索引表），放到缓存里。

		int offset = 0;
		int idx;
		short redirect;

		redirect = (short) readIntBytes(indexBytes, index * 6 + 4, 2);
		if (redirect != -1)
		{
			if (redirect > 0) {
				offset = readIntBytes(indexBytes, (redirect - 1) * 6, 4);
			} else
				offset = 0;

			idx = redirect - 1;
			while (offset == -1) {
				offset = readIntBytes(indexBytes, idx * 6, 4);
				idx--;
			}
		} else {
			if (index > 0) {
				offset = readIntBytes(indexBytes, (index - 1) * 6, 4);
			} else
				offset = 0;

			idx = index - 1;
			while (offset == -1) {
				offset = readIntBytes(indexBytes, idx * 6, 4);
				idx--;
			}
		}
		dis.skip(offset); // 跳过正文的偏移量
		return dis; // 返回定位到正文的 DataInputStream
	}

	private static void closeStream(DataInputStream dis) throws IOException {
		dis.close();
		indexBytes = null;
		System.gc();
	}

	/**
	 * End offset minus the previous entry's end; this reads the last table openStream loaded, so
	 * it must follow the open of the same archive.
	 */
	private static int entryLength(int id) {
		int end = 0;
		int begin = 0; 
		end = readIntBytes(indexBytes, id * 6, 4);
		if (id > 0) {
			begin = readIntBytes(indexBytes, (id - 1) * 6, 4);
		}
		return end - begin;
	}

	/**
	 * Big-endian unsigned bytes: 0x01 0x2C gives 300, and four 0xFF bytes give -1.
	 */
	public static int readIntBytes(byte[] buffer, int offset, int size) {
		int value = 0;
		for (int i = 0; i < size; i++) {

			int byteVal = buffer[offset + i] & 0xFF;
			value = (value << 8) | byteVal;
		}
		return value;
	}
	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 208, 208);
	}

	/**
	 * The first argument to drawButton selects the button; confirm and yes sit at x 0, back and no
	 * at x 190, all at y 190 and all from image 9.
	 */
	private static void paintConfirmButton(Painter painter) {
		painter.drawButton(1, getImage(9), 0,
				190, 0, 20, 18, 18);
	}

	private static void paintBackButton(Painter painter) {
		painter.drawButton(2, getImage(9), 190,
				190, 0, 20, 18, 18);
	}

	private static void paintYesButton(Painter painter) {
		painter.drawButton(3, getImage(9), 0,
				190, 0, 20, 18, 18);
	}

	private static void paintNoButton(Painter painter) {
		painter.drawButton(4, getImage(9), 190,
				190, 0, 20, 18, 18);
	}

	public final Painter getCanvasPainter(Graphics g) {
		return PainterFactory.create(g);
	}

	private static void initRecordStore() {
		openRecordStoreSave();
	}
	/**
	 * The first run stores the 20 zero bytes as record 1; later runs replace saveData with record
	 * 1 and print it. A store error only closes the store.
	 */
	private static void openRecordStoreSave() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("FYSY2" + saveKey, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(saveData, 0, saveData.length);
			} else {
				saveData = store.getRecord(1);
				for (int i = 0; i < saveData.length; i++) {
					System.out.println("smsSave " + i + "=" + (saveData[i]));
				}
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
}
