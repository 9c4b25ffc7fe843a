/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run loop ticks every
 * frameDelay milliseconds. Each tick updates effects and calls updateLogic for screenState values
 * 10 to 99, while paint draws the screen that screenState selects and keyPressed routes keys by
 * the same value. Play is driven by a line script: loadScript splits a text resource into
 * scriptLines, and stepScript runs one line per tick through runScriptLine while flowState is 3.
 * flowState 4 waits on a screen and 5 hands control to the player. On the tile map the player
 * walks and touching map items or actors starts scripts; startMission switches to a side-view
 * battle in missionActors that ends through onActorKilled or the retreat menu. A calendar counted
 * in map-screen seconds pays plot income, adds brothers and takes plots away, and saveGame and
 * loadGame keep this state in one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runnable supplies the tick loop in run, and CommandListener receives the buy and back commands
 * of the purchase forms in commandAction. MenuCanvas supplies the screen size and the layout
 * offsets used throughout paint.
 */
public class Game extends MenuCanvas implements Runnable, CommandListener {

    /**
     * buyCommand and backCommand are added to both purchase forms, the coin form opened from the
     * map and the revive form from showReviveDialog. commandAction tells them apart by object
     * identity.
     */
    Command buyCommand = new Command("购买", Command.OK, 0);
    Command backCommand = new Command("返回", Command.BACK, 0);

    /**
     * Entry 0 is the help page and entry 1 the about page, picked by main menu rows 3 and 4 as
     * helpTexts[menuIndex - 3]. The constructor appends the SMS price to entry 0, so the help text
     * ends with it.
     */
    static final String[] helpTexts =
            new String[]{
                    "-    龙在江湖-斧头帮-\n\n浪奔浪流，万里涛涛江水永不休。鱼龙混杂的旧上海，你会成为龙头老大吗。《龙在江湖-斧头帮》" +
                            "独特的游戏构思和游戏模式，叫你体会旧上海的风云突变。独创的群殴模式，小弟的加入改变了传统的攻击模式，游戏设有时间系统，" +
                            "你必须尽快统一整个上海滩！\n\n" +
                            "          - 按键说明 -\n\n" +
                            "移动:方向键或2,4,6,8\n" +
                            "短信购买菜单：\n" +
                            "右功能键\n" +
                            "取消及游戏菜单：\n" +
                            "左功能键\n" +
                            " 对话：5键或中间键\n" +
                            "显示小地图：0键\n" +
                            "短信购买每次：", "      - 龙在江湖-斧头帮-\n" +
                    "\n" +
                    "版本号：1.0.0\n" +
                    "\n" +
                    "客服电话：010－00000000－00\n" +
                    "客服手机：13800000000\n" +
                    "客服邮箱：support@studio.example\n" +
                    "示例工作室\nwap.studio.example\n"
            };

    /**
     * Indexed by the random newcomer count 0 to 2 in advanceCalendar, which then adds that count
     * plus one brothers, so entry 0 announces one brother.
     */
    static final String[] brotherNews =
            new String[]{" 这个月，又有1个小弟加入", "这个月，又有2个小弟加入", "这个月，又有3个小弟加入"};

    /**
     * Row order matters: keyPressed in state 104 acts on the selected row number, and
     * refreshSoundLabel rewrites row 2 with the on or off label.
     */
    static final String[] mainMenuItems =
            new String[]{"新的历程", "旧的回忆", "音效：  ", "游戏帮助", "关于游戏", "退出游戏"};
    /**
     * Rows 0 to 5 are handled as commands 0 to 5 in onMenuAction: status page, items, plots, task,
     * big map and system menu.
     */
    static final String[] statusMenuItems =
            new String[]{"状态", "物品", "地盘", "任务", "地图", "系统"};
    /**
     * onMenuAction copies these and appends the live values to entries 0 to 3; entry 4 is replaced
     * by the bare date built from dateUnits.
     */
    static final String[] statusLabels =
            new String[]{"经验：", "金钱：", "生命：", "小弟：", "时间："};
    static final String[] dateUnits =
            new String[]{"年", "月", "日"};
    /**
     * Rows map to the settingsMenu commands: save, load, sound toggle, back to title, and save
     * then back to title. refreshSoundMenuLabel appends the on or off word to row 2.
     */
    static final String[] saveMenuItems =
            new String[]{"保存游戏", "继续上次", "音效：", "返回主菜单", "保存并退出"};
    /**
     * Battle menu rows: call brothers (state 27), use an item (state 25) and retreat through
     * endMission.
     */
    static final String[] callMenuItems =
            new String[]{"呼叫", "物品", "撤退"};
    /**
     * Shares its index 0 to 6 with itemNames, itemPrices and itemEffects. buildItemMenu keeps only
     * the text before the first '-', so a name part must not contain a hyphen.
     */
    static final String[] shopItemNames =
            new String[]{"金创药 - 100大洋", "群疗药 - 300大洋", "手  雷 - 600大洋", "斧  头 - 200大洋",
                    "洋  枪 -400大洋", "飞  镖 - 200大洋", "燃烧瓶 - 500大洋"};
    static final String[] itemNames =
            new String[]{"金创药", "群疗药", "手  雷", "斧  头", "洋  枪", "飞  镖", "燃烧瓶"};

    /**
     * Buying charges the full price and selling returns half, rounded down by integer division;
     * for example item 1 costs 300 and sells for 150.
     */
    static int[] itemPrices = {100, 300, 600, 200, 400, 200, 500};
    /**
     * Shown as the list title for the highlighted item in the buy and use lists, so players see an
     * item's effect before confirming.
     */
    static final String[] itemEffects =
            new String[]{"补200点生命值", "群补200点生命值", "攻击：200", "攻击：80", "攻击：200", "攻击：80",
                    "攻击：150"};
    /**
     * Row 0 is yes: onMenuAction treats command 0 from confirmDialog as confirmation, and the
     * fight question stores the row (0 yes, 1 no) in the script variable SLX.
     */
    static final String[] yesNoOptions =
            new String[]{"是", "否"};
    /**
     * brotherTypeNames, brotherPrices, attackLabels and brotherUnitFiles share one index from 0 to
     * 4, the brother type. Buying type n queues n in the roster, and in battle that brother is
     * built from brotherUnitFiles[n].
     */
    static final String[] brotherTypeNames =
            new String[]{"流  氓", "地  痞", "混  混", "古或仔", "瘪  三"};
    /**
     * The confirm path refuses the purchase when player.money is below the price; otherwise it
     * deducts the price and calls addBrother with the selected index as the type.
     */
    static final int[] brotherPrices =
            new int[]{1000, 1200, 1300, 1400, 1500};
    /**
     * Shown as the title of buyBrotherMenu for the highlighted brother type, so it must have at
     * least brotherTypeCount entries.
     */
    static final String[] attackLabels =
            new String[]{"攻击力50", "攻击力80", "攻击力150", "攻击力200", "攻击力300"};
    static final int[] attackBonuses =
            new int[]{50, 80, 150, 200, 300, 0, 0, 0, 0, 0};
    static final int[] defenseBonuses =
            new int[]{0, 0, 0, 0, 0, 30, 50, 100, 150, 200};
    static final int[] skillCosts =
            new int[]{20, 30, 60, 100, 150, 250, 400, 600};
    static final String[] gangsterStats =
            new String[]{
                    "攻:50 法:-20", "攻:100 法:-30", "攻:180 法:-60", "攻:280 法:-100",
                    "攻:400 法:-150", "攻:600 法:-250", "攻:1000 法:-400", "攻:2000 法:-600"
            };
    /**
     * Row 0 opens the buy list (state 21) and row 1 builds the sell list from itemList (state 22).
     */
    static final String[] buyMenuItems =
            new String[]{"购买物品", "卖出物品"};
    static final String[] buyBrotherItems =
            new String[]{"购买小弟"};
    /**
     * battleStartItems and battleEndItems are the one-line banners painted in state 45, chosen by
     * battleBanner 0 or 1.
     */
    static final String[] battleStartItems =
            new String[]{"战斗开始"};
    static final String[] battleEndItems =
            new String[]{"战斗结束"};
    /**
     * The ending screen shows these prefixes one after another, so the line appears one character
     * at a time; endingSecondLines is the second line.
     */
    static final String[] endingFirstLines =
            new String[]{"出", "出师", "出师未", "出师未捷", "出师未捷身", "出师未捷身先", "出师未捷身先死"};
    static final String[] endingSecondLines =
            new String[]{"常", "常使", "常使英", "常使英雄", "常使英雄泪", "常使英雄泪满", "常使英雄泪满襟"};
    /**
     * Only resetGameState (entry 0) and loadGame (entry missionIndex) read this. During play the
     * 'n' script command sets currentTask to free text, so after loading, the task shown is the
     * entry for the saved mi value rather than the last 'n' text.
     */
    static final String[] taskTexts =
            new String[]{"随处逛逛", "去兴隆赌场", "快速发展，壮大自己", "去商业街找人贩子买小弟", "到兴平酒馆去杀了恶通天",
                    "去洋浦区，不过时刻要小心镰刀会人！", "到外滩或码头...赚了钱之后去砸镰刀会的场子",
                    "帮助冯程程去商业街找保和堂药店的黄大夫", "继续砸场子", "消灭镰刀会", "去冯程程家"};

    String emptyText = "";
    /**
     * Selects both the key handler and what paint draws. run calls updateLogic only for 10 to 99,
     * while 100 to 104 are startup loading, title, help and main menu, handled in run itself. Main
     * values: 10 ending, 11 map, 12 speech, 13 loading, 14 message, 19 battle, 27 brothers
     * arriving, 36 scripted walk, 45 battle banner, 46 big map and 52 pause.
     */
    static byte screenState;
    private Thread gameThread;
    /**
     * Frame length in milliseconds. run waits out each tick to this length, and timed messages
     * count it per tick, so at 100 a 1000 ms overlay lasts about ten ticks.
     */
    public static int frameDelay;
    /**
     * Time of the last accepted battle attack, used for the 300 ms gap between attacks.
     */
    long lastKeyTime;
    Graphics graphics;
    public static int hashSeed = -2063597568;
    /**
     * smallFont is the default font set at the start of paint and the font that wrapText and
     * measureTextWidth measure with, so wrapped lines fit only when drawn in it.
     */
    static final Font smallFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL
    );
    static final Font largeFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE
    );
    /**
     * Startup step counter for state 100: phase 0 opens the common archive, phase 1 loads the
     * sound settings and music, and from phase 2 showTitleScreen moves on to state 101.
     */
    static int loadPhase;
    public int animTick;
    Image mainImage;
    /**
     * Drawn with the small 0 to 3 pixel bounce of blinkFrame on the title and ending screens, and
     * below speech text with arrowFrame.
     */
    Image adImage;
    Image mapBuffer;
    public static Image[] axeImages;
    public Image screenImage;
    /**
     * The main menu row last highlighted; state 104 reads it after each key to pick the action.
     */
    int menuIndex;
    int blinkFrame;
    /**
     * soundSetting and soundEnabled are bytes 0 and 1 of the first record in store "ST";
     * soundEnabled 1 means music is on.
     */
    static byte soundSetting;
    static byte soundEnabled;
    String unusedText = " ";
    ListMenu helpMenu;
    ListMenu mainMenu;
    ListMenu battleStartBanner;
    ListMenu battleEndBanner;
    public static MusicPlayer bgmPlayer;
    /**
     * currentPak is the archive of the current map and is replaced by loadMap; commonPak is opened
     * once at startup. loadScript and loadTileImage fall back to commonPak when the map archive
     * lacks the file.
     */
    public static ResourceArchive currentPak;
    public static ResourceArchive commonPak;
    /**
     * Raw map bytes: a 4-byte header (width, height, tile width, tile height), two bytes per tile
     * for layers 0 and 1, then the map item table read by loadLevel. setTile writes into it in
     * place.
     */
    byte[] mapData;
    /**
     * Live Effect objects: run updates them every tick and removes finished ones, and the battle
     * and call-in screens render them.
     */
    static Vector effects = new Vector();
    /**
     * imageNames and imageCache are parallel arrays of up to cacheCapacity entries, filled by
     * loadCachedImage and emptied by clearImageCache.
     */
    static byte cachedImageCount;
    static byte cacheCapacity = 30;
    static String[] imageNames = new String[cacheCapacity];
    static Image[] imageCache = new Image[cacheCapacity];
    /**
     * Vertical position of the pager image in state 27; it grows 10 pixels per paint and the
     * arriving brothers are spawned when it reaches 150.
     */
    int pagerCounter;
    /**
     * The brother roster. Each roster entry is a brother type (an index into brotherUnitFiles).
     * rosterSize is the roster size shown as the brother count, and spawnedCount is how many of
     * them are already on the battlefield.
     */
    public static int rosterCapacity = 300;
    public static byte[] roster = new byte[rosterCapacity];
    public static int[] rosterTimes = new int[rosterCapacity];
    public static int[] rosterDelays = new int[rosterCapacity];
    public static String[] brotherUnitFiles = {"/lmft.r", "/dp.r", "/hun.r", "/monster2.r", "/lm.r"};

    public int spawnedCount;
    public int rosterSize;
    /**
     * Set to the minion count by startMission and decremented by onActorKilled for each enemy
     * killed. The battle is won when it reaches -1, so the leader is the extra kill.
     */
    public int remainingEnemies;
    /**
     * Counts won battles; loadLevel resets it to 0.
     */
    public int missionKills;
    /**
     * grenadeActive, fireBottleActive and axeThrown stay true while paint animates them, so each
     * checkHits during that time applies their damage again. gunShot and dartShot are cleared at
     * the end of every checkHits, so they hit once.
     */
    public boolean grenadeActive;
    public boolean fireBottleActive;
    public boolean missionActive;
    public boolean axeThrown;
    public boolean gunShot;
    public boolean dartShot;
    /**
     * These ticks advance once per updateLogic in battle while their flag is set, and paint uses
     * them to place the animation.
     */
    public int axeThrowTick;
    public int grenadeTick;
    public int fireBottleTick;
    public int axeLeftX;
    public int axeRightX;
    /**
     * plotSlots, plotNames, plotCodes and plotIncome all use the slot index 0 to 29. A slot holds
     * 0 while not owned and its plot code while owned, so every ownership test is plotSlots[i] >=
     * 1 or a comparison with the code.
     */
    public byte plotCount = 30;
    public byte plotsOwned;
    public int[] plotSlots = new int[plotCount];
    public String[] plotNames = new String[]{
            "自己家", "兴隆堵场", "兴平酒馆", "星星堵场",
            "客来酒馆", "大富豪夜总会", "晶都夜总会", "曼哈顿酒吧",
            "广富酒馆", "正大洋行", "冯程程家", "海上寻梦酒吧",
            "红泰堵场", "百老汇歌舞厅", "广汇洋行", "血玛丽酒吧",
            "广源堵场", "喜来登大酒店", "青龙堵场", "正大洋行",
            "虹夜夜总会", "保和堂药店", "法国大使馆", "花旗洋行", "天上人间夜总会", "英国大使馆",
            "万和堵场", "百家乐堵场", "日本大使馆", "香格里拉大酒店"
    };
    /**
     * Mirrors the script variable IMS as set by checkPlotOwned.
     */
    public boolean imsFlag = false;
    /**
     * Codes are grouped by hundreds. The big map in state 46 places its marker from the same
     * ranges using the script variable s, and the 'k' and 'l' script commands also look plots up
     * through s.
     */
    public int[] plotCodes = new int[]{101, 102, 103, 301, 302, 303, 304, 305, 306,
            307, 308, 309, 310, 401, 402, 403, 404, 405, 406, 601, 602, 603, 701, 702, 703, 704,
            705, 706,
            707, 708};
    /**
     * Paid by collectIncome every 600 calendar ticks for each owned slot; entries of 0 pay
     * nothing.
     */
    public int[] plotIncome = new int[]{0, 100, 102, 100, 100, 200, 200, 200, 200, 0, 0, 200, 300, 300, 200, 300, 300,
            300, 300, 0, 200, 0,
            0, 300, 300, 0, 300, 300, 0, 200};

    /**
     * Script loaded from the common archive when the current battle is won.
     */
    public String nextScript = "";
    /**
     * Calendar state. elapsedTicks counts seconds spent in the map state only, and updateGameClock
     * turns every 20 of them into one game day.
     */
    public int elapsedTicks = 0;
    public long lastClockTime = 0;
    public int yearValue = 1936;
    public int monthValue = 2;
    public int dayOfMonth = 2;
    /**
     * Set by the group-heal item; the next battle tick refills every team-1 unit and clears it.
     */
    boolean healAllFlag;
    /**
     * viewX and viewY place the drifting picture on the ending screen; showTitleScreen puts them
     * back to the top centre.
     */
    public int viewX = MenuCanvas.screenWidth / 2;
    public int viewY = 0;
    boolean viewReversing = false;
    /**
     * menuScrollUp is set by the first ending paint, after which updateLogic counts menuTick, and
     * paint turns menuTick into titleTick to reveal the ending text.
     */
    boolean menuScrollUp = false;
    public int menuTick;
    public int titleTick;
    public static int layoutOffset = 0;
    /**
     * Enemy special moves use one flag and one tick each, shared by every unit of that aiType, so
     * all such units show the move together while it runs.
     */
    public boolean thunderActive = false;
    public int thunderTick;
    public boolean enemyAxeActive;
    public boolean zapActive;
    public int effectTick;
    public boolean flameActive;
    public boolean extraActive;
    /**
     * Screen positions of the three fire bursts of the aiType 3 move. They are re-rolled each time
     * it starts, with y between 81 and 179 because a remainder of -49 to 49 is added to 130.
     */
    public int zapX1;
    public int zapX2;
    public int zapX3;
    public int zapY1;
    public int zapY2;
    public int zapY3;
    /**
     * Chooses the banner in state 45: 0 is set by startMission and 1 by endMission.
     */
    public byte battleBanner;
    /**
     * True while loadGameData runs var.s synchronously, so updateLogic on the tick thread does not
     * step the same script at the same time.
     */
    public boolean loadingScript;
    public String currentTask = "";
    /**
     * Kept in step with the script variable mi by every '8' command and saved with the game;
     * loadGame uses it to pick the task text.
     */
    public byte missionIndex = 0;
    static int tileSize = 16;
    static int tileShift = 16;
    static int menuPadding = 5;
    static int menuRowCount = 6;
    static int menuColumnCount = 9;
    static int menuBorder = 2;
    static int cellSize = 24;
    /**
     * Which screen opened the current menu: 11 map, 16 status menu, 24 item list from status, 28
     * battle call menu. Back keys and confirmations return by it, and map drawing is skipped while
     * it is 28.
     */
    byte menuSource;
    /**
     * State to restore when leaving the pause screen.
     */
    byte returnState;
    /**
     * Active timed event, -1 for none; 50 is the camera scroll started by startScroll.
     */
    static int timedEvent;
    /**
     * Tileset image; drawTile picks frame n from it in rows of tileImage.getWidth() / tileWidth
     * frames.
     */
    Image tileImage;
    Image[] blastFrames;
    Image[] axeFrames;
    Image[] axe2Frames;
    Image[] fireFrames;
    Image[] yearImages;
    /**
     * Pre-rendered ground layer one tile larger than the screen in each direction, kept current by
     * redrawViewport. mapBuffer is a one-row strip used to shift it by a tile.
     */
    Image mapCache;
    Image thunderImage;
    Image zrImage;
    Image endImage;
    Image mapImage;
    Image xImage;
    Image numberImage;
    Image brotherImage;
    Image moneyImage;
    /**
     * The hero: actors[0] on the map and missionActors[0] in battle.
     */
    static Unit player;
    /**
     * Map actors; loadLevel puts the player at index 0 after clearImageCache empties the vector,
     * and the loops in updateLogic start at 1 to skip it.
     */
    static Vector actors = new Vector();
    /**
     * Battle units in this order: the player, the leader, the minions, then brothers as they are
     * added.
     */
    static Vector missionActors = new Vector();
    String lastMapName = null;
    byte mapLayers = 2;
    /**
     * Map offsets on screen, 0 or negative, so -scrollX and -scrollY are the world pixels at the
     * screen's top-left corner.
     */
    int scrollX;
    int scrollY;
    /**
     * Name of the script that built the current level, saved so loading can run it again.
     */
    String levelScript;
    /**
     * mapItemNames and mapItemCodes are parallel: code is a tile index (row * mapWidth + col) and
     * name is the script run when that tile is entered or faced. A null name disables the item.
     */
    String[] mapItemNames;
    int[] mapItemCodes;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int mapVisibleColumns;
    int mapVisibleRows;
    /**
     * Held-key flags set by keyPressed and all cleared by any keyReleased; handleInput and
     * handleHeldKeys move every tick while one is set.
     */
    boolean keyUpHeld;
    boolean keyDownHeld;
    boolean keyLeftHeld;
    boolean keyRightHeld;
    /**
     * Drops all key presses; set during camera scrolls and endMission.
     */
    boolean inputLocked;
    boolean keyRepeatHeld;
    boolean hintFlag;
    int eventCounter;
    boolean timedEventActive;
    /**
     * Id of the actor the player last touched or that walked into the player, -1 for none.
     * Talking, removing and aiType changes act on it.
     */
    int targetActorId;
    /**
     * blockedTile is the tile index of the probe that stopped the last canPlaceActor, or -1.
     * blockedFlag is true only when a tile, not an actor or the map edge, stopped it.
     */
    int blockedTile;
    boolean blockedFlag;
    static Image[] dialogImages = new Image[2];
    /**
     * Battle floor image, drawn aligned to the bottom of the screen.
     */
    static Image backgroundImage;
    /**
     * Read cursor into mapData while loadLevel parses the header and item table.
     */
    int readPos;
    /**
     * Counts updateLogic ticks; setMessage resets it. Animation frames are chosen from it, and
     * pendingMessage shows only while it is below 20, about two seconds at 100 ms a tick.
     */
    int frameCounter;
    int holdTicks;
    /**
     * The last archive name passed to loadMap, recorded as levelPak by the '6' script command so
     * saves know which archive to reopen.
     */
    String lastLoadedMap = null;
    Image[] dialogMenus;
    /**
     * Tile under the player on the previous move, so a map item fires once on entry and not again
     * while the player stays on it.
     */
    int lastTargetTile;
    /**
     * Tileset name of the current level, reloaded by endMission because clearEffects drops the
     * tile image.
     */
    String levelTileImage;
    /**
     * targetList holds up to 10 tile indexes added by the 'R' command. targetVisibleFlag records
     * whether the previous tile was in it, so moving between listed tiles does not fire them
     * again.
     */
    byte targetCount;
    boolean targetVisibleFlag;
    int[] targetList = new int[10];
    /**
     * Map archive name written to saves; loadGame queues it as an 'M' line.
     */
    String levelPak;
    /**
     * Name of the open map archive; setting it to " " makes the next loadMap reopen whatever
     * archive it is given.
     */
    String currentMap = new String(" ");
    /**
     * Last id handed to spawnActor, restarting at 0 for each level; scripts refer to spawned
     * actors by these ids, the first being 1.
     */
    int actorCounter;
    /**
     * Last highlighted row of the status, call or plot menu, so the status menu reopens on it.
     */
    byte selectedIndex;
    /**
     * True while a loaded game is being rebuilt. spawnActor then keeps actors off the saved hero
     * position, and resumeGame applies that position and clears the flag.
     */
    boolean resumeFlag;
    /**
     * Position, camera and facing read from the save, held until resumeGame applies them after the
     * level script has rebuilt the map.
     */
    int savedX;
    int savedY;
    int savedMapX;
    int savedMapY;
    int savedViewX;
    int savedViewY;
    byte savedDirection;
    /**
     * Shared generator. Many tests use random.nextInt() % n == 0, which holds for about 1 in n
     * values, since a negative int divisible by n also leaves remainder 0.
     */
    public static Random random = new Random();
    boolean tileDirty;
    int lastEventIndex = 0;
    /**
     * Carried items as decimal strings of their type index, at most 30, in the order shown by the
     * item lists.
     */
    static Vector itemList = new Vector();
    static byte[] ownedItemFlags;
    byte ownedItemCount;
    int savedSpawn;
    int keySequence;
    /**
     * How many brother types the current brother shop lists, set by openShop.
     */
    int brotherTypeCount;
    ListMenu statusMenu;
    ListMenu statusPage;
    ListMenu useMenu;
    ListMenu settingsMenu;
    ListMenu noticeMenu;
    ListMenu messageBox;
    ListMenu callMenu;
    ListMenu buyItemMenu;
    ListMenu sellItemMenu;
    ListMenu shopMenu;
    ListMenu buyBrotherShop;
    ListMenu confirmDialog;
    ListMenu plotMenu;
    ListMenu buyBrotherMenu;
    /**
     * Lines of the current speech, wrapped to the screen width less 20. Two are shown from
     * speechPageStart onward.
     */
    static String[] speechPages;
    String speakerName;
    int speakerIndex;
    int arrowFrame;
    /**
     * messageTimeout and messageElapsedOld time the full-screen message of state 14.
     * messageDuration and messageElapsed time the overlay of showTimedMessage, which does not
     * change screenState.
     */
    int messageTimeout;
    int messageElapsedOld;
    int messageDuration;
    int messageElapsed;
    boolean messageActive;
    final int initialCount;
    int speechPageStart;
    /**
     * When true the full-screen message is drawn on black instead of over the map.
     */
    boolean speechFlag;
    /**
     * Scripted walk state: the direction code, steps taken, steps to take and the actor id (0 for
     * the player, -1 when no walk runs).
     */
    int walkDirection;
    int walkCounter;
    int walkSteps;
    int walkActorId;
    static String[] speechLines;
    static String[] messageLines;
    /**
     * Remaining camera scroll in pixels for the timed scroll event, moved scrollStep per tick
     * toward 0.
     */
    int scrollDistanceX;
    int scrollDistanceY;
    int scrollStep;
    boolean gameReady;
    /**
     * Caption drawn at the top-left for the first 20 ticks after setMessage.
     */
    String pendingMessage;
    String currentLine;
    /**
     * Line count used as 100 percent by the loading bar: the index of the first line starting with
     * '4' or 'I', or the whole script if there is none.
     */
    public int scriptTotal;
    /**
     * Index of the next script line; stepScript increments it after each line, so jumps store the
     * label line's index and execution resumes after it.
     */
    private static int scriptIndex;
    private static Vector scriptLines;
    /**
     * Script variables as Stat objects, declared by '7' lines in var.s. saveGame writes their
     * values by position, so the declarations must stay in the same order for old saves to load
     * correctly.
     */
    public static Vector statItems;
    /**
     * Script state: 3 runs one line per tick, 4 waits for a screen to finish, 5 means no script
     * runs and the player moves freely. handleInput and the collision scripts act only at 5.
     */
    public static int flowState;
    public static String lastScript;
    /**
     * viewDirty forces rebuildMapCache on the next draw. viewColumn and viewRow are the top-left
     * tile the cache currently shows.
     */
    public boolean viewDirty;
    public int viewColumn;
    public int viewRow;
    /**
     * purchaseMode is 0 for the coin form and 1 for the revive form. purchaseStage counts buy
     * presses, and the SMS is sent only on the second.
     */
    public static int purchaseMode = 0;
    public int purchaseStage;

    /**
     * Starts the tick thread before anything is loaded; run then does the startup loading itself
     * in state 100, one phase per tick.
     */
    public Game() {
        initialCount = 2;
        speechPageStart = 0;
        gameReady = true;
        currentLine = " ";
        purchaseStage = 0;
        frameDelay = 100;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        // The SMS configuration is loaded before the price is appended to the help text below.
        SmsSender.loadConfig();
        helpTexts[0] = helpTexts[0] + SmsSender.price;
        initLoading();
    }

    /**
     * Returns the 1-based segment segmentIndex of dataBlock split by delimiter, or null when there
     * are fewer segments. For example, "x,y,z" with index 2 gives "y": the start is after the
     * first comma and the end is the second comma.
     */
    public static String getSplitField(String dataBlock, int segmentIndex, String delimiter) {
        int start = getSplitStart(dataBlock, segmentIndex, delimiter);
        if (start == -1) {
            return null;
        }
        int end = getSplitEnd(dataBlock, segmentIndex, delimiter);
        return new String(dataBlock.substring(start, end));
    }

    /**
     * Returns the index just after the (segmentIndex - 1)th delimiter, 0 for segment 1, or -1 when
     * there are not that many delimiters or the index is below 1.
     */
    public static int getSplitStart(String dataBlock, int segmentIndex, String delimiter) {
        if (segmentIndex < 1) {
            return -1;
        }
        if (segmentIndex == 1) {
            return 0;
        }
        int currentPosition = 0;
        int currentTokenCount = 1;
        do {
            int found = dataBlock.indexOf(delimiter, currentPosition);
            currentTokenCount++;
            if (found == -1) {
                return -1;
            }
            currentPosition = found + delimiter.length();
        } while (currentTokenCount != segmentIndex);
        return currentPosition;
    }

    /**
     * Returns the index of the segmentIndex-th delimiter, or the text length when there are fewer,
     * so the last segment needs no trailing delimiter.
     */
    public static int getSplitEnd(String dataBlock, int segmentIndex, String delimiter) {
        if (segmentIndex < 1) {
            return -1;
        }
        int currentTokenCount = 0;
        int currentPosition = 0;
        while (true) {
            int found = dataBlock.indexOf(delimiter, currentPosition);
            currentTokenCount++;
            if (found == -1) {
                return dataBlock.length();
            }
            if (currentTokenCount == segmentIndex) {
                return found;
            }
            currentPosition = found + delimiter.length();
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric text instead of throwing, so missing script
     * arguments read as 0.
     */
    public static int parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decodes blockSize bytes of one- to three-byte UTF-8 starting at startIndex. Bit 0x80 marks a
     * multibyte lead and bit 0x20 a three-byte one; for example C3 A9 gives ((0x03) << 6) + 0x29 =
     * U+00E9. chars is sized twice the byte count, which is always enough since each char uses at
     * least one byte.
     */
    public static String decodeUtf8Bytes(byte[] bytes, int startIndex, int blockSize) {
        char[] chars = new char[blockSize * 2];
        int position = 0;
        int count = 0;
        while (position < blockSize) {
            try {
                char singleChar;
                if ((bytes[position + startIndex] & 0x80) != 0) {
                    if ((bytes[position + startIndex] & 0x20) != 0) {
                        singleChar = (char) (((bytes[position + startIndex] & 0xf) << 12)
                                + ((bytes[position + 1 + startIndex] & 0x3f) << 6)
                                + (bytes[position + 2 + startIndex] & 0x3f));
                        position += 3;
                    } else {
                        singleChar = (char) (((bytes[position + startIndex] & 0x1f) << 6)
                                + (bytes[position + 1 + startIndex] & 0x3f));
                        position += 2;
                    }
                } else {
                    singleChar = (char) bytes[position + startIndex];
                    position++;
                }
                chars[count++] = singleChar;
            } catch (Exception e) {
            }
        }
        // A leading byte-order mark is skipped.
        int first = count > 0 && chars[0] == '\ufeff' ? 1 : 0;
        return new String(chars, first, count - first);
    }

    /**
     * Big-endian: bytes {0, 0, 1, 2} give 258. Only the top byte keeps its sign, so a first byte
     * of 0x80 or above gives a negative result.
     */
    public static int bytesToInt(byte[] bytes) {
        return bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public static void logException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Store "ST" keeps one two-byte record. The first run writes the defaults (both 1) so later
     * runs find record 1.
     */
    public void loadSoundSettings() {
        RecordStorage store = new RecordStorage();
        store.openStore("ST");
        if (store.recordCount() > 0) {
            byte[] settingsRecord = store.readRecord(1);
            soundSetting = settingsRecord[0];
            soundEnabled = settingsRecord[1];
        } else {
            soundEnabled = 1;
            soundSetting = 1;
            byte[] defaultSettings = new byte[2];
            defaultSettings[1] = 1;
            defaultSettings[0] = 1;
            store.addRecord(defaultSettings);
        }
        store.closeStore();
    }

    /**
     * Money is player.money. Every owned slot pays its plotIncome; for example, owning slots 1 and
     * 2 pays 100 + 102 = 202. The message shows only the gain.
     */
    public void collectIncome() {
        int prevMoney = player.money;
        for (int i = 0; i < plotSlots.length; i++) {
            if (plotSlots[i] >= 1) {
                player.money += plotIncome[i];
            }
        }
        int moneyDifference = player.money - prevMoney;
        showMessage("得到：" + String.valueOf(moneyDifference) + "大洋", 1000);
    }

    /**
     * Closes the gap at index by shifting later roster entries left. rosterTimes and
     * rosterDelays are not shifted.
     */
    public void removeBrotherAt(int index) {
        --this.rosterSize;
        for (int i = index; i < rosterCapacity - 1; ++i)
            roster[i] = roster[i + 1];
    }

    /**
     * Switches music on or off for this session; the "ST" record is not rewritten here.
     */
    public void setSoundEnabled(boolean flag) {
        if (flag) {
            soundEnabled = 1;
            bgmPlayer.play(true);
        } else {
            soundEnabled = 0;
            if (bgmPlayer != null) {
                bgmPlayer.release();
            }
        }

        this.refreshSound();
    }

    private void refreshSound() {
    }

    public void initLoading() {
        screenState = 100;
    }

    /**
     * Also called when leaving the game, so the title music restarts and the ending drift position
     * is reset for the next ending.
     */
    public void showTitleScreen() {
        screenImage = null;
        if (soundEnabled == 1 && bgmPlayer != null) {
            bgmPlayer.play(true);
        }
        mainImage = loadImage("/ma.i");
        if (adImage == null) {
            adImage = commonPak.createImage("/ad.i");
        }
        menuIndex = 0;
        viewX = MenuCanvas.screenWidth / 2;
        viewY = 0;
        screenState = 101;
    }

    /**
     * HUD images for the map screen are loaded only when missing; exitToTitle sets them back to
     * null.
     */
    public void loadMenuImages() {
        if (numberImage == null) {
            numberImage = loadImage("/num.i");
        }
        if (yearImages == null) {
            yearImages = splitImageFrames(loadImage("/year.i"), 12, 12);
        }
        if (moneyImage == null) {
            moneyImage = loadImage("/money.i");
        }
        if (brotherImage == null) {
            brotherImage = loadImage("/xd.i");
        }
        if (xImage == null) {
            xImage = loadImage("/x.i");
        }
    }

    /**
     * Loads from the application's own resources, outside any archive, and returns null on
     * failure, which the drawing helpers tolerate.
     */
    public Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called from the main menu for new game and continue. The title image, map archive and menu
     * are dropped before initGame builds the game, and state 99 then lies inside the 10 to 99
     * band, so run starts calling updateLogic and stepping the start or load script.
     */
    public void releaseResources() {
        this.mainImage = null;
        currentPak = null;
        this.mainMenu = null;
        System.gc();
        screenState = -1;
        this.initGame(this.resumeFlag);
        System.gc();
        screenState = 99;
    }

    /**
     * Never returns. Each pass updates effects, runs one logic step or startup step for the
     * current screenState, then waits so passes are at least frameDelay apart.
     */
    public void run() {
        while (true) {
            // Finished effects are removed here and the rest are updated on this thread, before
            // logic runs.
            for (int i = 0; i < effects.size(); ++i) {
                Effect effect = (Effect) effects.elementAt(i);
                if (effect.finished) {
                    effects.removeElementAt(i);
                    System.gc();
                } else {
                    effect.update();
                }
            }

            long currentTimeMillis = System.currentTimeMillis();
            if (screenState >= 10 && screenState < 100) {
                this.updateLogic();
            } else {
                switch (screenState) {
                    // Startup: each pass loads one part and repaints, so the loading screen can
                    // refresh between steps.
                    case 100:
                        if (loadPhase < 1) {
                            commonPak = new ResourceArchive("/co.pak");
                        } else if (loadPhase == 1) {
                            this.loadSoundSettings();
                            bgmPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
                        }
                        if (loadPhase > 1) {
                            this.showTitleScreen();
                        }
                        repaintNow();
                        ++loadPhase;
                        break;
                    // Title and main menu only need repainting; help also scrolls its text one
                    // step per tick.
                    case 101:
                    case 104:
                        repaint();
                        break;
                    case 102:
                        helpMenu.advanceScroll();
                        repaint();
                        break;
                    default:
                        break;
                }
            }

            // Yields until frameDelay milliseconds have passed since this pass began; a pass that
            // took longer starts the next at once.
            while (System.currentTimeMillis() - currentTimeMillis < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Sums per-character widths in smallFont; for a single font this is the string width in
     * pixels.
     */
    public static int measureTextWidth(String text) {
        int charWidth = 0;

        for (int i = 0; i < text.length(); ++i) {
            charWidth = charWidth + smallFont.charWidth(text.charAt(i));
        }

        return charWidth;
    }

    public static int measureTextWidthWithFont(String text, Font font) {
        int charWidth = 0;

        for (int i = 0; i < text.length(); ++i) {
            charWidth = charWidth + font.charWidth(text.charAt(i));
        }

        return charWidth;
    }

    /**
     * Anchor 20 is TOP | LEFT; a null image, such as a failed load, is skipped.
     */
    public static void drawImageIfPresent(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws the text in outlineColor one pixel left, right, up and down, then in textColor on top.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts image into frameWidth by frameHeight frames, row by row, with pixels of
     * MenuCanvas.transparentColor made transparent; returns null for a null image. Frame count is
     * whole columns times whole rows, so a 48 by 24 image with 12 by 12 frames gives 8.
     */
    public static Image[] splitImageFrames(Image image, int frameWidth, int frameHeight) {
        if (image == null) return null;

        int sourceOffset = 0;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int totalFrames = imageWidth / frameWidth * (imageHeight / frameHeight);
        Image[] frameImages = new Image[totalFrames];
        int[] frameRgbData = new int[frameWidth * frameHeight];
        // One buffer is reused for every frame; filling it white before each draw clears the
        // previous frame.
        Image frameBufferImage = Image.createImage(frameWidth, frameHeight);
        Graphics frameBufferGraphics = frameBufferImage.getGraphics();
        frameBufferGraphics.setColor(16777215);

        // the source is shifted left by one frame per step; negative offsets wrap into the next row
        for (int currentFrame = 0; currentFrame < totalFrames; ++currentFrame) {
            // With the 48-wide example, offsets 0, -12, -24 and -36 draw the source at x 0 to -36
            // on row 0. Offset -48 gives x 0 and y -12, the second row.
            int x = sourceOffset % imageWidth;
            int y = sourceOffset / imageWidth * frameHeight;
            frameBufferGraphics.fillRect(0, 0, frameWidth, frameHeight);
            frameBufferGraphics.drawImage(image, x, y, 20);
            frameBufferImage.getRGB(frameRgbData, 0, frameWidth, 0, 0, frameWidth, frameHeight);

            // Pixels equal to MenuCanvas.transparentColor become 0, which is fully transparent in
            // the ARGB image built below.
            for (int pixelIndex = 0; pixelIndex < frameRgbData.length; ++pixelIndex) {
                if (frameRgbData[pixelIndex] == MenuCanvas.transparentColor) {
                    frameRgbData[pixelIndex] = 0;
                }
            }

            // The ARGB image keeps alpha, so pixels set to 0 above are fully transparent.
            frameImages[currentFrame] = Image.createRGBImage(frameRgbData, frameWidth, frameHeight, true);
            sourceOffset -= frameWidth;
        }

        return frameImages;
    }

    /**
     * Breaks text into lines for a pixel width: a line ends before the character that reaches
     * maxWidth, or at a newline, which is dropped. With 8-pixel characters and width 20, "ABCD"
     * gives "AB" and "CD". The width count restarts at 0 without the character that caused the
     * break, so a following line can run one character wider, and text ending in a newline gets an
     * empty last line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineCount = 0;
        int lastIndex = 0;
        int currentLine = 0;
        Vector lines = new Vector();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        int index;
        for (int i = 0; i < text.length(); ++i) {
            currentLine += font.charWidth(text.charAt(i));
            if (currentLine >= maxWidth || text.charAt(i) == 10) {
                lastIndex = i;
                lines.addElement(new String(text.substring(lineStart, lastIndex)));
                lineStart = i;

                if (text.charAt(i) == 10) {
                    ++lineStart;
                }

                ++lineCount;
                currentLine = 0;
            }
        }

        // The tail after the last break becomes the final line; with no break at all lastIndex is
        // 0 and the whole text is one line.
        if (lastIndex < text.length()) {
            if (text.charAt(lastIndex) == 10) {
                index = lastIndex + 1;
            } else {
                index = lastIndex;
            }

            lines.addElement(new String(text.substring(index, text.length())));
        }

        String[] result = new String[lines.size()];

        for (index = 0; index < lines.size(); ++index) {
            result[index] = (String) lines.elementAt(index);
        }

        return result;
    }

    /**
     * Builds a fresh player and game state and then either queues start.s or restores the save.
     * The player is created with id 0 and team 1, which the battle code uses to tell friends from
     * enemies.
     */
    public void initGame(boolean resume) {
        this.setMessage("");
        player = new Unit("/rl.r", 0);
        player.team = 1;
        menuSource = 11;
        if (adImage == null) {
            adImage = commonPak.createImage("/ad.i");
        }

        dialogMenus = new Image[5];
        // The confirmation dialog and buy list are built once per game and reused; only their
        // titles and selections change later.
        confirmDialog = new ListMenu(" ", yesNoOptions, 60, 80, 2, 1, 60 + layoutOffset);
        confirmDialog.centerVertically();
        confirmDialog.centerHorizontally();
        buyItemMenu = new ListMenu(" ", shopItemNames, 16, 18, 7, 1, 110 + layoutOffset);
        buyItemMenu.centerVertically();
        buyItemMenu.centerHorizontally();
        // Items are cleared and the loading screen is painted before the blocking var.s run below,
        // so the loading screen shows during it.
        this.resetPlayerState();
        screenState = 13;
        repaintNow();
        this.loadGameData();
        // Runs after var.s, so every variable starts at 0 whatever value its declaration gave, and
        // the calendar, roster and plots are reset.
        this.resetGameState();
        // A new game runs start.s. A resume goes through loadGame, which itself falls back to a
        // new game when no save exists.
        if (!resume) {
            this.loadScript(commonPak, "/start.s");
            this.setFlowState(3);
        } else {
            this.loadGame();
        }
    }

    /**
     * Replaces the save with a single record. The field order below is the file format; loadGame
     * reads it back in exactly this order, so any field added here must be added at the same
     * position there.
     */
    public void saveGame() {
        RecordStorage.deleteStore("S1");
        RecordStorage store = new RecordStorage();

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataExport = new DataOutputStream(byteStream);
            // Variable values are stored by position only, prefixed by their count.
            dataExport.writeShort(statItems.size());

            int index;
            for (index = 0; index < statItems.size(); ++index) {
                dataExport.writeInt(((Stat) statItems.elementAt(index)).value);
            }

            dataExport.writeShort(scrollX);
            dataExport.writeShort(scrollY);
            dataExport.writeShort(player.level);
            dataExport.writeInt(player.experience);
            dataExport.writeInt(player.money);
            dataExport.writeInt(savedSpawn);
            dataExport.writeInt(player.health);
            dataExport.writeInt(player.maxHealth);
            dataExport.writeInt(spawnedCount);
            dataExport.writeInt(rosterSize);
            dataExport.writeInt(player.attack);
            dataExport.writeInt(player.defense);
            dataExport.writeShort(player.positionX);
            dataExport.writeShort(player.positionY);
            dataExport.writeShort(player.offsetX);
            dataExport.writeShort(player.offsetY);
            dataExport.writeByte(player.direction);
            dataExport.writeByte(ownedItemCount);
            dataExport.writeInt(elapsedTicks);
            dataExport.writeShort(yearValue);
            dataExport.writeByte(monthValue);
            dataExport.writeByte(dayOfMonth);
            dataExport.writeByte(missionIndex);
            // Items are stored as one byte each, their type index 0 to 6.
            dataExport.writeShort(itemList.size());
            for (index = 0; index < itemList.size(); ++index) {
                dataExport.writeByte(parseNumber((String) itemList.elementAt(index)));
            }

            for (index = 0; index < ownedItemCount; ++index) {
                dataExport.writeByte(ownedItemFlags[index]);
            }

            for (index = 0; index < plotSlots.length; ++index) {
                dataExport.writeShort(plotSlots[index]);
            }

            // Archive and script names are stored as a length byte followed by their bytes.
            dataExport.writeByte(levelPak.length());
            dataExport.write(levelPak.getBytes());
            dataExport.writeByte(levelScript.length());
            dataExport.write(levelScript.getBytes());
            store.openStore("S1");
            store.addRecord(byteStream.toByteArray());
            store.closeStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown even when writing failed, since errors are only printed.
        this.showMessage("游戏已保存", 800);
    }

    /**
     * Also empties actors, so every caller that needs the player on the map must add it again, as
     * loadLevel does.
     */
    public static void clearImageCache() {
        actors.removeAllElements();
        imageNames = null;
        imageCache = null;
        System.gc();
        imageNames = new String[cacheCapacity];
        imageCache = new Image[cacheCapacity];
        cachedImageCount = 0;
    }

    /**
     * Returns the cached image for imageFile, loading and caching it from resource on first use;
     * null when it cannot be loaded, and then nothing is cached. It holds at most cacheCapacity
     * (30) distinct names between clearImageCache calls.
     */
    public static Image loadCachedImage(ResourceArchive resource,
                                        String imageFile, int cols, int rows, int maxTotal) {
        int cachedIndex = -1;
        for (int i = 0; i < cachedImageCount; i++) {
            if (imageFile.compareTo(imageNames[i]) == 0) {
                cachedIndex = i;
                break;
            }
        }

        if (cachedIndex == -1) {
            Image newImage = resource.createImage(imageFile);
            if (newImage == null) {
                return null;
            }
            imageNames[cachedImageCount] = imageFile;
            imageCache[cachedImageCount] = newImage;
            cachedImageCount++;
            return imageCache[cachedImageCount - 1];
        }
        return imageCache[cachedIndex];
    }

    /**
     * Restores the single "S1" record written by saveGame; without one a new game starts, as the
     * main menu's continue does. Read or parse errors are swallowed, leaving whatever fields were
     * already read.
     */
    public void loadGame() {
        RecordStorage store = new RecordStorage();
        store.openStore("S1");
        // No save: clear any running script, force the next loadMap to reopen its archive, and
        // start a new game instead.
        if (store.recordCount() <= 0) {
            store.closeStore();
            this.clearScript();
            currentMap = " ";
            this.setMessage("");
            this.repaintNow();
            this.initGame(false);
            return;
        } else {
            this.clearScript();
            currentMap = " ";
            this.setMessage("");
            this.repaintNow();
        }

        try {
            byte[] record = store.readRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteStream);
            // Values are applied by position to the variables var.s has already declared.
            short statCount = input.readShort();

            int index;
            for (index = 0; index < statCount; ++index) {
                ((Stat) statItems.elementAt(index)).value = input.readInt();
            }

            scrollX = input.readShort();
            scrollY = input.readShort();
            player.level = input.readShort();
            player.experience = input.readInt();
            player.money = input.readInt();
            savedSpawn = input.readInt();
            player.health = input.readInt();
            player.maxHealth = input.readInt();
            spawnedCount = input.readInt();
            rosterSize = input.readInt();
            player.attack = input.readInt();
            player.defense = input.readInt();
            player.positionX = input.readShort();
            player.positionY = input.readShort();
            player.offsetX = input.readShort();
            player.offsetY = input.readShort();
            player.direction = input.readByte();
            ownedItemCount = input.readByte();
            elapsedTicks = input.readInt();
            yearValue = input.readShort();
            monthValue = input.readByte();
            dayOfMonth = input.readByte();
            missionIndex = input.readByte();
            // itemList is rebuilt from the stored type bytes, as the strings getItemIndex parses.
            short itemCount = input.readShort();
            itemList.removeAllElements();

            for (index = 0; index < itemCount; ++index) {
                itemList.addElement(this.intToString(input.readByte()));
            }

            for (index = 0; index < ownedItemCount; ++index) {
                ownedItemFlags[index] = input.readByte();
            }

            for (index = 0; index < plotSlots.length; ++index) {
                plotSlots[index] = input.readShort();
            }

            // Names are read as length byte plus bytes, matching saveGame.
            byte[] nameBytes = new byte[input.readByte()];
            input.read(nameBytes);
            levelPak = new String(nameBytes);
            byte[] mapBytes = new byte[input.readByte()];
            input.read(mapBytes);
            String savedMapName = new String(mapBytes);
            // The saved position is held aside because the level script rebuilds the map and
            // resets the player; resumeGame applies it when the script reaches its 'I' line.
            savedX = scrollX;
            savedY = scrollY;
            savedMapX = player.positionX;
            savedMapY = player.positionY;
            savedViewX = player.offsetX;
            savedViewY = player.offsetY;
            savedDirection = player.direction;
            resumeFlag = true;
            // Queue two script lines: 'M' reopens the map archive and '6' reruns the level script.
            // setFlowState(3) below lets stepScript run them.
            scriptIndex = 0;
            this.addScriptLine("M" + levelPak);
            this.addScriptLine("6" + savedMapName);
            input.close();
        } catch (Exception e) {
        }

        store.closeStore();
        System.gc();
        // missionIndex must be within taskTexts (0 to 10).
        currentTask = taskTexts[missionIndex];
        this.setFlowState(3);
    }

    public int parseNumber(String s) {
        return parseInt(s);
    }

    public String intToString(int i) {
        return String.valueOf(i);
    }

    /**
     * Zeroes the calendar, roster, items, plots and every script variable, and sets the first
     * task.
     */
    public void resetGameState() {
        spawnedCount = 0;
        rosterSize = 0;
        elapsedTicks = 0;
        yearValue = 1936;
        monthValue = 2;
        dayOfMonth = 2;
        savedSpawn = player.experience * 4;
        itemList.removeAllElements();

        for (int i = 0; i < plotSlots.length; ++i) {
            plotSlots[i] = 0;
        }

        currentTask = taskTexts[0];

        for (int i = 0; i < statItems.size(); ++i) {
            ((Stat) statItems.elementAt(i)).value = 0;
        }
    }

    /**
     * Opening the archive already open does nothing. Otherwise effects, cached images and all
     * actors are dropped before the new archive is opened, and the script continues at once.
     */
    public boolean loadMap(String mapName) {
        this.lastLoadedMap = mapName;
        if (currentMap.compareTo(mapName) == 0) {
            return true;
        }
        clearEffects();
        clearImageCache();
        currentPak = null;
        System.gc();
        currentMap = mapName;
        currentPak = new ResourceArchive(mapName);
        tileDirty = false;
        this.setFlowState(3);
        return true;
    }

    /**
     * Called once per new or loaded game before anything is read into the item state.
     */
    public final void resetPlayerState() {
        scrollY = 0;
        scrollX = 0;
        ownedItemFlags = new byte[30];
        ownedItemCount = 0;
        itemList.removeAllElements();
    }

    /**
     * First tile column on screen; for example scrollX -40 with 16-pixel tiles gives 2. Before a
     * level sets tileWidth it returns 0.
     */
    public final int firstVisibleColumn() {
        return tileWidth <= 0 ? 0 : Math.abs(scrollX) / tileWidth;
    }

    public final int firstVisibleRow() {
        return tileHeight <= 0 ? 0 : Math.abs(scrollY) / tileHeight;
    }

    /**
     * Tiles needed across the screen: one extra for the partial column, except when the map's
     * right edge lines up exactly with the screen edge. With a 176-pixel screen and 16-pixel tiles
     * that is 11 or 12.
     */
    public final int visibleColumns() {
        return mapWidth * tileWidth + scrollX == MenuCanvas.screenWidth ?
                mapVisibleColumns : mapVisibleColumns + 1;
    }

    public final int visibleRows() {
        return mapHeight * tileHeight + scrollY == MenuCanvas.screenHeight ?
                mapVisibleRows : mapVisibleRows + 1;
    }

    // map data starts with a 4-byte header, then two layer bytes per tile
    public final byte tileAt(int col, int row, int layer) {
        // Math.abs lets a negative byte, which isWalkable treats as blocking, still name its tile;
        // a byte of -5 draws frame 4 and blocks. 0 means no tile.
        return (byte) Math.abs(mapData[(mapWidth * row + col) * 2 + layer + 4]);
    }

    /**
     * Returns the signed byte, so header and item-table values above 127 read as negative.
     */
    public byte readMapByte() {
        byte value = this.mapData[this.readPos];
        ++this.readPos;
        return value;
    }

    /**
     * Parses the map mapFile from the current archive and resets the level: keys, camera, actors
     * (the player becomes actors[0]) and caches. flowState 4 during the load keeps the script
     * waiting, and it goes back to 3 at the end.
     */
    public boolean loadLevel(String mapFile, String tileImageName) {
        missionKills = 0;
        this.setFlowState(4);
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        keyRepeatHeld = false;
        scrollY = 0;
        scrollX = 0;
        viewDirty = true;
        levelScript = lastScript;
        mapCache = null;
        mapItemNames = null;
        clearImageCache();
        System.gc();
        targetCount = 0;
        actorCounter = 0;
        actors.addElement(player);
        player.reset();
        readPos = 0;
        // The tile data is not copied; tileAt and isWalkable read straight from mapData at offset
        // 4.
        mapData = currentPak.getBytes(mapFile);
        mapWidth = readMapByte();
        mapHeight = readMapByte();
        tileWidth = readMapByte();
        tileHeight = readMapByte();
        // Skips the tile bytes to the item table: a count byte, then per item a two-byte
        // big-endian tile code, a name length byte and the name bytes. Bytes 0x01 0x2C give code
        // 300.
        readPos = readPos + mapWidth * mapHeight * mapLayers;
        byte itemCount = readMapByte();
        mapItemNames = new String[itemCount];
        mapItemCodes = new int[itemCount];
        int itemIndex = 0;

        for (int i = 0; i < itemCount; ++i) {
            int code = readMapByte() << 8 | readMapByte() & 0xFF;
            byte nameLength = readMapByte();
            mapItemCodes[itemIndex] = code;
            String itemName = new String(mapData, readPos, nameLength);
            readPos = readPos + nameLength;
            mapItemNames[itemIndex] = itemName;
            ++itemIndex;
        }

        levelTileImage = tileImageName;
        // The tileset is loaded here because clearImageCache above does not hold it.
        if (lastMapName == null) {
            loadTileImage(tileImageName);
        } else if (lastMapName.compareTo(tileImageName) != 0) {
            loadTileImage(tileImageName);
        }

        // Caches are one tile larger than the screen each way so redrawViewport can shift whole
        // tiles. A 176 by 208 screen with 16-pixel tiles gives an 11 by 13 view and a 192 by 224
        // cache.
        mapVisibleColumns = MenuCanvas.screenWidth / tileWidth;
        mapVisibleRows = MenuCanvas.screenHeight / tileHeight;
        mapCache = Image.createImage((mapVisibleColumns + 1) * tileWidth, (mapVisibleRows + 1) * tileHeight);
        mapBuffer = Image.createImage((mapVisibleColumns + 1) * tileWidth, tileHeight);
        loadMenuImages();
        this.setFlowState(3);
        return true;
    }

    /**
     * Also drops the tileset, so callers that keep playing on the map must call loadTileImage
     * afterwards.
     */
    public void clearEffects() {
        tileImage = null;
        effects.removeAllElements();
        System.gc();
    }

    /**
     * Looks in the map archive, then the common archive, then the application's own resources; the
     * tileset stays null if all three fail.
     */
    public void loadTileImage(String imageName) {
        clearEffects();
        Image image = currentPak.createImage(imageName);
        if (image == null) {
            image = commonPak.createImage(imageName);
        }

        if (image == null) {
            image = loadImage(imageName);
        }

        tileImage = image;
    }

    /**
     * Returns the item index for a tile code, skipping items whose name removeTileItem set to
     * null; -1 when none.
     */
    public int findIndexByCode(int code) {
        for (int i = 0; i < mapItemCodes.length; ++i) {
            if (code == mapItemCodes[i] && mapItemNames[i] != null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Key -6, -5 and the 5 key all act as select in menus.
     */
    public static boolean isSelectKey(int keyCode) {
        return keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5;
    }

    /**
     * Switches on screenState. Menu states pass the key to their ListMenu and react to key -7 as
     * back and to the select keys; the map, battle and big-map states handle keys directly.
     * Movement keys only set held flags, which handleInput and handleHeldKeys act on every tick
     * until keyReleased.
     */
    public void keyPressed(int keyCode) {
        // inputLocked is set during camera scrolls and endMission, so keys are dropped rather than
        // queued.
        if (inputLocked) {
            return;
        }

        keyCode = MenuCanvas.mapKey(keyCode);

        switch (screenState) {
            // Only key -7 leaves the ending, back to the title. It resets the text reveal so a
            // later ending starts from its first character.
            case 10:
                if (keyCode == -7) {
                    this.showTitleScreen();
                    menuScrollUp = false;
                    menuTick = 0;
                    titleTick = 0;
                    endImage = null;
                    System.gc();
                }
                break;
            // Map (11), battle (19) and big map (46) share this handler, and each key checks which
            // of the three applies.
            case 11:
            case 19:
            case 46:
                switch (keyCode) {
                    // Key -7 is ignored in battle, closes the big map, and otherwise opens the
                    // status menu on the row last used.
                    case -7:
                        if (screenState == 19) {
                            return;
                        }

                        if (screenState == 46) {
                            if (mapImage != null) {
                                mapImage = null;
                            }

                            screenState = 11;
                            return;
                        }
                        statusMenu = new ListMenu(
                                null, statusMenuItems, 120, 20, 6, 1, 35 + layoutOffset);
                        statusMenu.cellWidth = 40;
                        statusMenu.selectedIndex = selectedIndex;
                        statusMenu.centerVertically();
                        screenState = 16;
                        break;
                    // Key -6 opens the battle call menu (state 28), closes the big map, or on the
                    // map opens the coin purchase form. purchaseStage is reset, so the buy command
                    // must be pressed twice.
                    case -6: {
                        if (screenState == 19) {
                            screenState = 28;
                            return;
                        }

                        if (screenState == 46) {
                            if (mapImage != null) {
                                mapImage = null;
                            }

                            screenState = 11;
                            return;
                        }
                        Form form = new Form("购买游戏币:");
                        form.append("您只需要发送短信支付" + SmsSender.price + "就可以得到5000游戏币");
                        form.addCommand(buyCommand);
                        form.addCommand(backCommand);
                        form.setCommandListener(this);
                        purchaseMode = 0;
                        purchaseStage = 0;
                        // The form replaces this canvas; commandAction sets the canvas current
                        // again.
                        Display.getDisplay(iApp.instance).setCurrent(form);
                        break;
                    }
                    case -5:
                    case KEY_NUM5:
                        if (keySequence == 6) {
                            ++keySequence;
                        }

                        // Battle attack: presses less than 300 ms apart are ignored. Otherwise the
                        // player flashes and checkHits resolves a melee hit at once.
                        if (screenState == 19) {
                            if (System.currentTimeMillis() - this.lastKeyTime < 300L) {
                                return;
                            }

                            player.hitFlashing = true;
                            player.effectFrames = 0;
                            this.checkHits();
                            this.lastKeyTime = System.currentTimeMillis();
                            return;
                        }
                        // canPlaceActor runs first and records what is one step ahead in
                        // blockedFlag, blockedTile and targetActorId. If it started an animated
                        // actor's contact script itself, flowState is no longer 5 and nothing more
                        // happens here.
                        if (!this.canPlaceActor(player) && flowState == 5) {
                            // No blocking tile means an actor stopped the step, which talks here
                            // if it is alive and no battle menu exists. At the map edge
                            // targetActorId is -1, findActorById returns null and nothing happens.
                            if (!blockedFlag) {
                                if (this.findActorById(targetActorId) != null && callMenu == null
                                        && this.findActorById(targetActorId).health > 0) {
                                    this.findActorById(targetActorId).reverseDirection(player.direction);
                                    this.loadScript(currentPak, this.findActorById(targetActorId).scriptFile);
                                    this.setFlowState(3);
                                }
                                break;
                            }
                            // A blocking tile listed as a map item runs the script that item
                            // names.
                            if (blockedTile >= 0 && blockedTile < mapWidth * mapHeight) {
                                int itemIndex = this.findIndexByCode(blockedTile);
                                if (itemIndex > -1 && screenState != 19) {
                                    this.loadScript(currentPak, "/" + mapItemNames[itemIndex]);
                                    this.setFlowState(3);
                                }
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // keySequence follows a key sequence: 1 resets it to 0, then 3
                        // moves it to 2, 6 to 4, 2 to 5, 8 to 6, 5 to 7, 9 to 77, 3 to 518, and 8
                        // on the map screen adds 5,000,000 money and sets it to 100. Keys 4, 7, 0,
                        // # and * change it to other values, and 9 out of sequence sets 6.
                        if (keySequence == 2) {
                            ++keySequence;
                        }

                        if (keySequence == 3) {
                            ++keySequence;
                        }

                        // Held until any key release; handleInput turns this into a camera code
                        // each tick.
                        keyRightHeld = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        keySequence = 48;
                        keyLeftHeld = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        if (keySequence == 5) {
                            ++keySequence;
                        }

                        if (screenState == 11 && keySequence == 518) {
                            keySequence = 100;
                            this.addMoney(5000000, false);
                            this.showMessage("恭喜你中了500万 ", 500);
                        }

                        keyDownHeld = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (keySequence == 4) {
                            ++keySequence;
                        }

                        keyUpHeld = true;
                        break;
                    case KEY_POUND:
                        hintFlag = true;
                        keySequence = 33;
                        break;
                    case KEY_STAR:
                        holdTicks = 0;
                        keyRepeatHeld = true;
                        ++keySequence;
                        break;
                    // Key 0 toggles between the map and the big map. mapImage is dropped on close,
                    // so paint reloads it next time.
                    case KEY_NUM0:
                        keySequence = 99;
                        if (screenState == 11) {
                            screenState = 46;
                            break;
                        }

                        if (screenState == 46) {
                            if (mapImage != null) {
                                mapImage = null;
                            }

                            screenState = 11;
                        }
                        break;
                    case KEY_NUM1: {
                        keySequence = 0;
                        String missionScript = "/MISSIONX.s";
                        if (currentPak.indexOf(missionScript) > 0 && keySequence > 0) {
                            this.loadScript(currentPak, missionScript);
                            this.setFlowState(3);
                        }
                        break;
                    }
                    case KEY_NUM3:
                        if (keySequence == 0) {
                            ++keySequence;
                        }

                        if (keySequence == 1) {
                            ++keySequence;
                        }

                        if (keySequence == 77) {
                            keySequence = 518;
                        }
                        break;
                    case KEY_NUM7:
                        keySequence = 90;
                        fireBottleActive = true;
                        break;
                    case KEY_NUM9:
                        if (keySequence == 7) {
                            keySequence = 77;
                            break;
                        }

                        keySequence = 6;
                        break;
                    default:
                        break;
                }

                // holdTicks restarts on every key in these three states.
                holdTicks = 0;
                break;
            case 12:
                if (!isSelectKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8) {
                    break;
                }
                if (speechPageStart + 2 >= speechPages.length - 1) {
                    ++speechPageStart;
                } else {
                    speechPageStart += 2;
                }

                if (speechPageStart >= speechPages.length - 1) {
                    this.setFlowState(3);
                    screenState = 11;
                }
                break;
            // Any key closes the message, even one with a timeout, and the script continues.
            case 14:
                messageElapsedOld = 0;
                screenState = 11;
                speechFlag = false;
                this.setFlowState(3);
                break;
            // The highlighted row is kept in selectedIndex so the menu reopens on it. Back drops
            // the menu and the cached dialog images.
            case 16:
                statusMenu.handleKey(keyCode);
                selectedIndex = (byte) statusMenu.getSelectedIndex();
                if (keyCode == -7) {
                    statusMenu = null;

                    for (int i = 0; i < dialogMenus.length; ++i) {
                        dialogMenus[i] = null;
                    }

                    System.gc();
                    screenState = 11;
                }
                break;
            // The status page is read-only; select or back returns to the status menu.
            case 17:
                if (!isSelectKey(keyCode) && keyCode != -7) {
                    break;
                }
                statusPage = null;
                screenState = 16;
                statusMenu.focus();
                break;
            // Back returns to the screen that opened the settings: the status menu when menuSource
            // is 16, or the map when it is 11.
            case 18:
                settingsMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    if (menuSource == 16) {
                        screenState = 16;
                        settingsMenu = null;
                        statusMenu.focus();
                        break;
                    }
                    if (menuSource == 11) {
                        screenState = 11;
                    }
                }
                break;
            case 20:
                shopMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    shopMenu = null;
                    screenState = 11;
                }
                break;
            // The title follows the highlighted item's effect. Select raises the confirmation in
            // state 23, titled so that onMenuAction and back know what is being confirmed.
            case 21:
                buyItemMenu.handleKey(keyCode);
                buyItemMenu.title = itemEffects[buyItemMenu.getSelectedIndex()];
                if (keyCode == -7) {
                    screenState = 20;
                    shopMenu.focus();
                }

                if (isSelectKey(keyCode)) {
                    confirmDialog.title = "购买物品";
                    confirmDialog.resetSelection();
                    confirmDialog.focus();
                    screenState = 23;
                }
                break;
            // Selling needs at least one item; the confirmation carries the sell title.
            case 22:
                sellItemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    screenState = 20;
                    sellItemMenu = null;
                    shopMenu.focus();
                }

                if (isSelectKey(keyCode) && itemList.size() > 0) {
                    confirmDialog.title = "卖出物品";
                    confirmDialog.resetSelection();
                    confirmDialog.focus();
                    screenState = 23;
                }
                break;
            // Back from the confirmation returns to the list it came from, found by comparing its
            // title. An item use goes back to the battle list (25) or the status list (24) by
            // menuSource.
            case 23:
            case 26:
                confirmDialog.handleKey(keyCode);
                if (keyCode == -7) {
                    if (confirmDialog.title.compareTo("购买物品") == 0) {
                        buyItemMenu.focus();
                        screenState = 21;
                    } else if (confirmDialog.title.compareTo("卖出物品") == 0) {
                        sellItemMenu.focus();
                        screenState = 22;
                    } else if (confirmDialog.title.compareTo("使用物品") == 0) {
                        if (menuSource == 28) {
                            useMenu.focus();
                            screenState = 25;
                        } else {
                            useMenu.focus();
                            screenState = 24;
                        }
                    } else if (confirmDialog.title.compareTo("是否战斗") == 0) {
                    }

                    if (confirmDialog.title.compareTo("购买小弟") == 0) {
                        buyBrotherMenu.focus();
                        screenState = 34;
                    }
                }
                break;
            // States 24 (items from the status menu) and 25 (items from the battle call menu)
            // share this list. Outside battle the title follows the highlighted item.
            case 24:
            case 25:
                useMenu.handleKey(keyCode);
                if (useMenu.getSelectedIndex() >= 0 && menuSource != 28) {
                    useMenu.title = itemEffects[this.getItemIndex(useMenu.getSelectedIndex())];
                }

                if (keyCode == -7) {
                    useMenu = null;
                    if (menuSource == 28) {
                        callMenu.focus();
                        screenState = 19;
                    } else {
                        screenState = 16;
                        statusMenu.focus();
                    }
                }

                if (isSelectKey(keyCode) && useMenu.items.length > 0 && useMenu.getSelectedIndex() >= 0) {
                    // Item types above 1 are weapons, usable only from battle, where menuSource is
                    // 28.
                    if (menuSource != 28 && this.getItemIndex(useMenu.getSelectedIndex()) > 1) {
                        this.showTimedMessage("此物品只能在战斗中使用！", 500, (byte) 0);
                        useMenu.focus();
                        break;
                    }

                    confirmDialog.title = "使用物品";
                    confirmDialog.resetSelection();
                    confirmDialog.focus();
                    screenState = 23;
                }
                break;
            // The call menu is null after endMission, hence the checks.
            case 28:
                if (callMenu != null) {
                    callMenu.handleKey(keyCode);
                }

                if (callMenu != null) {
                    selectedIndex = (byte) callMenu.getSelectedIndex();
                }

                if (keyCode == -7) {
                    screenState = 19;
                }
                break;
            // The owned-plot list is read-only; back returns to the status menu.
            case 30:
                plotMenu.handleKey(keyCode);
                selectedIndex = (byte) plotMenu.getSelectedIndex();
                if (keyCode == -7) {
                    screenState = 16;
                    statusMenu.focus();
                }
                break;
            case 33:
                buyBrotherShop.handleKey(keyCode);
                if (keyCode == -7) {
                    screenState = 11;
                }
                break;
            // The title follows the highlighted brother type's attack label. Select confirms the
            // purchase in state 23.
            case 34:
                buyBrotherMenu.handleKey(keyCode);
                buyBrotherMenu.title = attackLabels[buyBrotherMenu.getSelectedIndex()];
                if (keyCode == -7) {
                    screenState = 33;
                    buyBrotherMenu = null;
                    buyBrotherShop.focus();
                }

                if (isSelectKey(keyCode)) {
                    confirmDialog.title = "购买小弟";
                    confirmDialog.resetSelection();
                    confirmDialog.focus();
                    screenState = 23;
                }
                break;
            // Paused by hideNotify: key -7 restores the saved state, and any key restarts the
            // music when sound is on.
            case 52:
                if (keyCode == -7) {
                    this.resumeFromPause();
                }

                if (soundEnabled == 1 && bgmPlayer != null) {
                    bgmPlayer.play(true);
                }
                break;
            // Any key on the title builds the main menu once and switches to it.
            case 101:
                if (mainMenu == null) {
                    mainMenu = new ListMenu(null, mainMenuItems, 53,
                            52, 6, 1, 76 + layoutOffset);
                }
                mainMenu.centerVertically();
                mainMenu.centerHorizontally();
                this.refreshSoundLabel();
                mainMenu.alignment = 1;
                screenState = 104;
                repaint();
                break;
            // The help and about pages close on select or back, returning focus to the main menu.
            case 102:
                helpMenu.handleKey(keyCode);
                if (isSelectKey(keyCode) || keyCode == -7) {
                    mainMenu.focus();
                    screenState = 104;
                }
                repaint();
                break;
            case 104:
                mainMenu.handleKey(keyCode);
                menuIndex = mainMenu.getSelectedIndex();
                switch (keyCode) {
                    case -7:
                        screenState = 101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            // New game: resumeFlag false makes initGame run start.s.
                            case 0:
                                resumeFlag = false;
                                this.releaseResources();
                                repaint();
                                serviceRepaints();
                                break;
                            // Continue resumes only when store S1 holds a record; otherwise it
                            // starts a new game like row 0.
                            case 1: {
                                RecordStorage store = new RecordStorage();
                                store.openStore("S1");
                                if (store.recordCount() <= 0) {
                                    resumeFlag = false;
                                } else {
                                    resumeFlag = true;
                                }
                                store.closeStore();
                                this.releaseResources();
                                repaint();
                                serviceRepaints();
                                break;
                            }
                            case 2:
                                if (soundEnabled == 1) {
                                    this.setSoundEnabled(false);
                                } else {
                                    this.setSoundEnabled(true);
                                }

                                this.refreshSoundLabel();
                                break;
                            // Rows 3 and 4 show helpTexts 0 and 1, wrapped to the screen width
                            // less 20, as a self-scrolling list that run advances in state 102.
                            case 3:
                            case 4: {
                                String[] lines = wrapText(helpTexts[menuIndex - 3], MenuCanvas.screenWidth - 20);
                                helpMenu = new ListMenu(null, lines, -2, 5,
                                        12 + MenuCanvas.textOffsetX, 1, MenuCanvas.screenWidth);
                                helpMenu.enabled = false;
                                helpMenu.visible = false;
                                helpMenu.autoScroll = true;
                                screenState = 102;
                                repaint();
                                serviceRepaints();
                                break;
                            }
                            case 5:
                                iApp.quit();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears every held flag, so holding two keys and releasing one stops movement.
     */
    public void keyReleased(int keyCode) {
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        keyRepeatHeld = false;
    }

    /**
     * Lists owned plots in slot order. The title says none are held when the list is empty, and at
     * most 5 rows show at once.
     */
    public ListMenu buildOwnedPlotMenu() {
        String[] withIndex = new String[plotSlots.length];
        int ownedCount = 0;

        for (int i = 0; i < plotSlots.length; ++i) {
            if (plotSlots[i] >= 1) {
                withIndex[i] = plotNames[i];
                ++ownedCount;
            }
        }
        String[] owned = new String[ownedCount];
        int filled = 0;

        for (int i = 0; i < plotSlots.length; ++i) {
            if (plotSlots[i] >= 1) {
                owned[filled] = withIndex[i];
                ++filled;
            }
        }

        int rows = filled;
        if (rows > 5) {
            rows = 5;
        }

        String title = "没有任何地盘";
        if (filled > 0) {
            title = "已占领：";
        }

        return new ListMenu(title, owned, 43, 55, rows, 1, 95 + layoutOffset);
    }

    /**
     * Lists the first brotherTypeCount brother types, as limited by openShop. At most 5 rows show
     * at once.
     */
    public ListMenu buildBrotherMenu() {
        int count = brotherTypeCount;
        int rows = count;
        String[] items = new String[count];

        for (int i = 0; i < count; ++i) {
            items[i] = brotherTypeNames[i] + " - " + brotherPrices[i] + "大洋";
        }

        if (rows > 5) {
            rows = 5;
        }

        String title = null;
        if (ownedItemCount > 0) {
            title = attackLabels[ownedItemFlags[0]];
        }

        return new ListMenu(title, items, 20, 20, rows, 1, 120 + layoutOffset);
    }

    /**
     * Lists carried items by name. Mode 0 is the use list, titled with the first item's effect;
     * mode 1 is the sell list, adding half the price (a 300 item shows 150); mode 2 is the battle
     * list, always five rows and untitled.
     */
    public ListMenu buildItemMenu(int mode) {
        String[] items = new String[itemList.size()];

        for (int i = 0; i < items.length; ++i) {
            int itemIndex = this.getItemIndex(i);
            items[i] = getSplitField(shopItemNames[itemIndex], 1, "-").trim();
            if (mode == 1) {
                items[i] = items[i] + " - " + this.getItemValue(itemIndex) / 2 + "大洋";
            }
        }

        int rows = items.length;
        if (rows > 5) {
            rows = 5;
        }

        String title = "没有任何物品";
        if (items.length > 0 && mode != 2) {
            title = itemEffects[this.getItemIndex(0)];
        }

        if (mode == 2) {
            return new ListMenu(null, items, 43, 58, 5, 1, 110 + layoutOffset);
        }
        return new ListMenu(title, items, 43, 55, rows, 1, 110 + layoutOffset);
    }

    /**
     * Leaves a battle: shows the end banner, reactivates the map actor that was fought, drops
     * battle images and the call menu, and returns to the map. inputLocked stays set until the map
     * state is back.
     */
    public void endMission() {
        missionActive = false;
        battleBanner = 1;
        screenState = 45;
        repaintNow();
        inputLocked = true;
        if (targetActorId > 0 && this.findActorById(targetActorId) != null) {
            this.findActorById(targetActorId).active = true;
        }

        missionActors.removeAllElements();
        if (backgroundImage != null) {
            backgroundImage = null;
        }

        if (zrImage != null) {
            zrImage = null;
        }

        if (thunderImage != null) {
            thunderImage = null;
        }

        if (axeFrames != null) {
            axeFrames = null;
        }

        if (fireFrames != null) {
            fireFrames = null;
        }

        if (axe2Frames != null) {
            axe2Frames = null;
        }

        if (blastFrames != null) {
            blastFrames = null;
        }

        if (callMenu != null) {
            callMenu = null;
        }

        System.gc();
        // clearEffects dropped the tileset, so the level's tileset is loaded again.
        loadTileImage(levelTileImage);
        // The fought actor, if still animating, restarts its animation and is turned relative to
        // the player's facing.
        Unit unit = this.findActorById(targetActorId);
        if (unit != null && targetActorId > 0 && unit.animating) {
            unit.resetTick();
            if (unit.direction == player.direction) {
                unit.reverseDirection(player.direction);
            } else {
                unit.setDirection(player.direction);
            }
        }

        screenState = 11;
        menuSource = 11;
        inputLocked = false;
    }

    /**
     * Handles a chosen row, passed as command, from whichever menu source is. Each branch mirrors
     * one menu built in this class.
     */
    public void onMenuAction(Object source, int index, int command) {
        if (source == statusMenu) {
            switch (command) {
                case 0: {
                    // The labels are copied into a fresh array, so writing statusPage.items below
                    // cannot touch statusLabels even if ListMenu keeps the array it was given.
                    String[] items = new String[statusLabels.length];
                    for (int i = 0; i < statusLabels.length; ++i) {
                        items[i] = statusLabels[i];
                    }
                    statusPage = new ListMenu(null, items, 25, 45, 5, 1, 110 + layoutOffset);
                    statusPage.centerHorizontally();
                    statusPage.centerVertically();
                    statusPage.enabled = false;
                    statusPage.items[0] = statusLabels[0]
                            + player.experience + " (" + player.level + "" + "级" + ")";
                    statusPage.items[1] = statusLabels[1] + player.money;
                    statusPage.items[2] = statusLabels[2]
                            + player.health + "/" + player.maxHealth;
                    statusPage.items[3] = statusLabels[3] + rosterSize;
                    statusPage.items[4] = yearValue + dateUnits[0] + monthValue
                            + dateUnits[1] + dayOfMonth + dateUnits[2];
                    statusPage.focus();
                    screenState = 17;
                    break;
                }
                case 1:
                    useMenu = this.buildItemMenu(0);
                    useMenu.centerHorizontally();
                    useMenu.focus();
                    menuSource = 24;
                    screenState = 24;
                    break;
                case 2:
                    plotMenu = this.buildOwnedPlotMenu();
                    plotMenu.resetSelection();
                    plotMenu.centerVertically();
                    plotMenu.centerHorizontally();
                    plotMenu.focus();
                    screenState = 30;
                    break;
                case 3:
                    // Shows the current task text from taskTexts or script 'n' lines.
                    this.showMessage(currentTask, 0);
                    break;
                case 4:
                    screenState = 46;
                    break;
                case 5: {
                    // Copied for the same reason: refreshSoundMenuLabel rewrites row 2 of the
                    // menu's items.
                    String[] menuItems = new String[saveMenuItems.length];

                    for (int i = 0; i < saveMenuItems.length; ++i) {
                        menuItems[i] = saveMenuItems[i];
                    }

                    settingsMenu = new ListMenu(null, menuItems, 52, 52, 5, 1, 85 + layoutOffset);
                    settingsMenu.centerVertically();
                    settingsMenu.centerHorizontally();
                    this.refreshSoundMenuLabel();
                    menuSource = 16;
                    screenState = 18;
                    break;
                }
                default:
                    break;
            }
        } else if (source == settingsMenu) {
            switch (command) {
                case 0:
                    saveGame();
                    break;
                case 1:
                    this.loadGame();
                    break;
                case 2:
                    if (soundEnabled == 1) {
                        this.setSoundEnabled(false);
                    } else {
                        this.setSoundEnabled(true);
                    }

                    this.refreshSoundMenuLabel();
                    break;
                case 3:
                    exitToTitle(0);
                    break;
                case 4:
                    saveGame();
                    exitToTitle(0);
                    break;
                default:
                    break;
            }
        } else if (source == callMenu) {
            switch (command) {
                case 0:
                    if (screenState == 28) {
                        // Brothers can be called only while some in the roster are not yet in
                        // battle; state 27 brings up to five more.
                        if (spawnedCount < rosterSize && rosterSize > 0) {
                            screenState = 27;
                            break;
                        }
                        this.showTimedMessage("现在没有小弟可呼叫", 800, (byte) 0);
                        screenState = 19;
                        callMenu.focus();
                    }
                    break;
                case 1:
                    useMenu = this.buildItemMenu(2);
                    useMenu.focus();
                    useMenu.centerVertically();
                    useMenu.centerHorizontally();
                    menuSource = 28;
                    screenState = 25;
                    break;
                case 2:
                    this.endMission();
                    break;
                default:
                    break;
            }
        } else if (source == shopMenu) {
            switch (command) {
                case 0:
                    buyItemMenu.resetSelection();
                    buyItemMenu.title = itemEffects[0];
                    buyItemMenu.focus();
                    screenState = 21;
                    break;
                case 1:
                    sellItemMenu = this.buildItemMenu(1);
                    sellItemMenu.centerHorizontally();
                    sellItemMenu.title = "卖出物品";
                    sellItemMenu.focus();
                    screenState = 22;
                    break;
                default:
                    break;
            }
        } else if (source == buyBrotherShop) {
            switch (command) {
                case 0:
                    buyBrotherMenu = this.buildBrotherMenu();
                    buyBrotherMenu.focus();
                    buyBrotherMenu.centerHorizontally();
                    buyBrotherMenu.title = attackLabels[0];
                    buyBrotherMenu.focus();
                    screenState = 34;
                    break;
                default:
                    break;
            }
        } else if (source == confirmDialog) {
            // For a purchase, screenState is set to 21 before addItem, because addItem charges
            // money only in state 21.
            if (confirmDialog.title.compareTo("购买物品") == 0) {
                buyItemMenu.focus();
                screenState = 21;
                if (command == 0) {
                    this.addItem(buyItemMenu.getSelectedIndex(), false);
                }
            } else if (confirmDialog.title.compareTo("购买小弟") == 0) {
                buyBrotherMenu.focus();
                screenState = 34;
                if (command == 0) {
                    int selected = buyBrotherMenu.getSelectedIndex();
                    // Money is checked and deducted here; addBrother itself does not charge.
                    if (player.money < brotherPrices[selected]) {
                        this.showTimedMessage("金钱不足！", 500, (byte) 0);
                        buyBrotherMenu.focus();
                    } else {
                        player.money -= brotherPrices[selected];
                        this.addBrother(selected, 1000);
                    }
                }
            } else if (confirmDialog.title.compareTo("卖出物品") == 0) {
                if (command == 0) {
                    int selected = sellItemMenu.getSelectedIndex();
                    int itemIndex = this.getItemIndex(selected);
                    // Selling refunds half the listed price and removes the item from both
                    // itemList and the visible list, keeping their indexes aligned.
                    if (itemIndex >= 0) {
                        itemList.removeElementAt(selected);
                        sellItemMenu.removeItem(selected);
                        player.money += this.getItemValue(itemIndex) / 2;
                    }
                }

                screenState = 22;
                sellItemMenu.focus();
            } else if (confirmDialog.title.compareTo("使用物品") == 0) {
                if (command == 0) {
                    int selected = useMenu.getSelectedIndex();
                    if (selected >= 0) {
                        // The item is consumed only after its effect is applied.
                        if (!this.useItemEffect(this.getItemIndex(selected))) {
                            return;
                        }

                        itemList.removeElementAt(selected);
                        useMenu.removeItem(selected);
                        if (itemList.size() > 0) {
                            useMenu.title = itemEffects[this.getItemIndex(useMenu.getSelectedIndex())];
                        } else {
                            useMenu.title = "没有任何物品";
                        }
                    }
                }

                // If the item ended the battle, endMission has already set menuSource to 11, so
                // neither branch changes the map state.
                if (menuSource == 28) {
                    screenState = 19;
                } else if (menuSource == 24) {
                    useMenu.focus();
                    screenState = 24;
                }

                if (callMenu != null) {
                    callMenu.focus();
                }
            } else if (confirmDialog.title.compareTo("是否战斗") == 0) {
                setVariable("SLX", confirmDialog.getSelectedIndex());
                screenState = 11;
                flowState = 3;
            }
        }
    }

    /**
     * Adds amount and caps at maxHealth: 350 of 400 healed by 200 gives 400.
     */
    public void healPlayer(int amount) {
        player.health += amount;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * Applies item itemIndex. Items 0 and 1 heal; items 2 to 6 set an attack flag and resolve hits
     * at once through checkHits. screenState is restored afterwards, so this works from any menu,
     * unless the hits ended the battle.
     */
    public boolean useItemEffect(int itemIndex) {
        // previousState lets weapon items return to the confirmation state they were used from
        // while the battle continues.
        byte previousState = screenState;
        switch (itemIndex) {
            case 0:
                this.healPlayer(200);
                break;
            case 1:
                healAllFlag = true;
                this.healPlayer(200);
                break;
            case 2:
                screenState = 19;
                if (screenState == 19) {
                    player.hitFlashing = true;
                    player.effectFrames = 0;
                    grenadeTick = 0;
                    grenadeActive = true;
                    this.checkHits();
                }

                if (missionActive) {
                    screenState = previousState;
                }
                break;
            case 3:
                screenState = 19;
                if (screenState == 19) {
                    player.hitFlashing = true;
                    player.effectFrames = 0;
                    axeThrowTick = 0;
                    axeThrown = true;
                    this.checkHits();
                }

                if (missionActive) {
                    screenState = previousState;
                }
                break;
            case 4:
                screenState = 19;
                if (screenState == 19) {
                    player.hitFlashing = true;
                    player.effectFrames = 0;
                    player.slot = 0;
                    Effect effect = new Effect((byte) 0, player, this, 0, 0);
                    effects.addElement(effect);
                    gunShot = true;
                    this.checkHits();
                }

                if (missionActive) {
                    screenState = previousState;
                }
                break;
            case 5:
                screenState = 19;
                if (screenState == 19) {
                    player.hitFlashing = true;
                    player.effectFrames = 0;
                    player.slot = 1;
                    Effect effect = new Effect((byte) 0, player, this, 0, 0);
                    effects.addElement(effect);
                    dartShot = true;
                    this.checkHits();
                }

                if (missionActive) {
                    screenState = previousState;
                }
                break;
            case 6:
                screenState = 19;
                if (screenState == 19) {
                    player.hitFlashing = true;
                    player.effectFrames = 0;
                    fireBottleTick = 0;
                    fireBottleActive = true;
                    this.checkHits();
                }

                if (missionActive) {
                    screenState = previousState;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Starts a tick-driven event run by updateAnimation; event 50 (camera scroll) also locks input
     * until it ends.
     */
    public void startTimedEvent(int eventId) {
        this.repaintNow();
        timedEvent = eventId;
        timedEventActive = true;
        switch (eventId) {
            case 50:
                inputLocked = true;
                break;
            default:
                break;
        }
    }

    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Runs in place of the normal repaint while a timed event is active. Event 50 moves the camera
     * by scrollStep per tick toward each remaining distance and ends when both reach exactly zero.
     */
    public void updateAnimation() {
        ++this.eventCounter;
        switch (timedEvent) {
            case 50:
                if (scrollDistanceX > 0) {
                    scrollDistanceX -= scrollStep;
                    scrollX -= scrollStep;
                }

                if (scrollDistanceX < 0) {
                    scrollDistanceX += scrollStep;
                    scrollX += scrollStep;
                }

                if (scrollDistanceY > 0) {
                    scrollDistanceY -= scrollStep;
                    scrollY -= scrollStep;
                }

                if (scrollDistanceY < 0) {
                    scrollDistanceY += scrollStep;
                    scrollY += scrollStep;
                }

                if (scrollDistanceX == 0 && scrollDistanceY == 0) {
                    this.endTimedEvent(50);
                }
                break;
            default:
                break;
        }
        this.repaintNow();
    }

    /**
     * Ending the scroll unlocks input, returns to the map and lets the script continue.
     */
    public void endTimedEvent(int eventId) {
        timedEventActive = false;
        timedEvent = -1;
        switch (eventId) {
            case 50:
                inputLocked = false;
                screenState = 11;
                this.setFlowState(3);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the actor last touched by the player.
     */
    public void removeActiveActor() {
        this.removeActor(targetActorId);
    }

    /**
     * Acts only in free play (flowState 5). Keys map to camera codes, the reverse of facing codes:
     * down passes 3, which tryScroll treats as lowering scrollY, and up passes 1. Only one
     * direction is handled per tick, in the order down, up, right, left.
     */
    public void handleInput() {
        if (flowState != 5) {
            return;
        }
        if (keyDownHeld) {
            this.handleActorMove(3);
        } else if (keyUpHeld) {
            this.handleActorMove(1);
        } else if (keyRightHeld) {
            this.handleActorMove(2);
        } else if (keyLeftHeld) {
            this.handleActorMove(4);
        }

        if (keyRepeatHeld) {
            ++holdTicks;
        }
    }

    /**
     * Battle movement uses facing codes directly in screen space: down is 1 (y grows), up 3, left
     * 2 and right 4.
     */
    public void handleHeldKeys() {
        if (keyDownHeld) {
            this.moveHero(1);
        } else if (keyUpHeld) {
            this.moveHero(3);
        } else if (keyLeftHeld) {
            this.moveHero(2);
        } else if (keyRightHeld) {
            this.moveHero(4);
        }
    }

    /**
     * Only actors with priority (PY) above 10 chase. They turn toward the target within 2 tiles
     * horizontally, else within 2 tiles vertically, and keep their old facing if the new one is
     * blocked. Example: 16-pixel tiles and a 40-pixel gap is 2 tiles, so the actor turns.
     */
    public void chaseTarget(Unit actor, Unit target) {
        if (actor.priority > 10) {
            // Distances are in whole tiles, rounded down, so a gap under one tile counts as 0 and
            // causes no turn.
            int horizontalDistance = Math.abs(actor.positionX - target.positionX) / tileWidth;
            int verticalDistance = Math.abs(actor.positionY - target.positionY) / tileHeight;
            byte previousDirection = actor.direction;
            if (horizontalDistance <= 2 && horizontalDistance > 0) {
                if (actor.positionX > target.positionX) {
                    actor.setDirection(2);
                } else if (actor.positionX < target.positionX) {
                    actor.setDirection(4);
                }
            } else if (verticalDistance <= 2 && verticalDistance > 0) {
                if (actor.positionY > target.positionY) {
                    actor.setDirection(3);
                } else if (actor.positionY < target.positionY) {
                    actor.setDirection(1);
                }
            }

            if (!this.canPlaceActor(actor)) {
                actor.direction = previousDirection;
            }
        }
    }

    /**
     * Battle chase on screen coordinates. The horizontal gap takes priority once it exceeds 10
     * pixels, and the old facing is restored if the step would leave the battle floor.
     */
    public void chaseAxis(Unit aiActor, Unit targetActor) {
        // Screen-pixel gaps; within 10 pixels on both axes the facing is left alone.
        int horizontalDistance = Math.abs(aiActor.screenX - targetActor.screenX);
        int verticalDistance = Math.abs(aiActor.screenY - targetActor.screenY);
        int previousFacing = aiActor.facing;
        if (horizontalDistance > 10) {
            if (aiActor.screenX > targetActor.screenX) {
                aiActor.facing = 2;
            } else if (aiActor.screenX < targetActor.screenX) {
                aiActor.facing = 4;
            }
        } else if (verticalDistance > 10) {
            if (aiActor.screenY > targetActor.screenY) {
                aiActor.facing = 3;
            } else if (aiActor.screenY < targetActor.screenY) {
                aiActor.facing = 1;
            }
        }

        if (!this.isInBounds(aiActor)) {
            aiActor.facing = previousFacing;
        }
    }

    /**
     * Steps the player one stepSize in screen space if the battle floor allows it; otherwise the
     * facing is kept unchanged.
     */
    public void moveHero(int direction) {
        // Facing is set first because isInBounds tests a step along player.facing.
        int previousFacing = player.facing;
        player.facing = direction;
        if (this.isInBounds(player)) {
            switch (direction) {
                case 1:
                    player.screenY += player.stepSize;
                    break;
                case 2:
                    player.screenX -= player.stepSize;
                    break;
                case 3:
                    player.screenY -= player.stepSize;
                    break;
                case 4:
                    player.screenX += player.stepSize;
                    break;
                default:
                    break;
            }

            // frameOffset cycles the walk frames from 0 to framesPerDirection - 1.
            if (++player.frameOffset >= player.framesPerDirection) {
                player.frameOffset = 0;
            }
        } else {
            player.facing = previousFacing;
        }
    }

    /**
     * Adds a day every 20 ticks and rolls months and years. February has 29 days in leap years
     * (rolling on day 30) and 28 otherwise. Months only count up by one, so the check for 13 is
     * enough to start a new year.
     */
    public void updateGameClock() {
        if (elapsedTicks % 20 == 0) {
            ++dayOfMonth;
        }

        switch (monthValue) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                if (dayOfMonth == 32) {
                    dayOfMonth = 1;
                    ++monthValue;
                }
                break;
            case 2:
                if (yearValue % 4 == 0
                        && yearValue % 100 != 0 || yearValue % 400 == 0) {
                    if (dayOfMonth == 30) {
                        dayOfMonth = 1;
                        ++monthValue;
                    }
                } else if (dayOfMonth == 29) {
                    dayOfMonth = 1;
                    ++monthValue;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                if (dayOfMonth == 31) {
                    dayOfMonth = 1;
                    ++monthValue;
                }
                break;
            default:
                break;
        }

        if (monthValue % 13 == 0) {
            ++yearValue;
            monthValue = 1;
        }
    }

    /**
     * One calendar tick, run once per wall-clock second while the map is shown. At 20 ticks a day:
     * income every 600 ticks (30 days), plot loss checks every 900 (45 days) and new brothers
     * every 1800 (90 days). Several can fire on one tick, such as 1800, and each showMessage
     * replaces the previous message.
     */
    public void advanceCalendar() {
        ++elapsedTicks;
        this.updateGameClock();
        // From 36000 ticks (1800 game days) the closing message is shown on every tick, and from
        // 36003 the revive purchase form is opened as well.
        if (elapsedTicks >= 36000) {
            this.showMessage("1941年，上海对黑社会进行清理，许多小帮会被逐出上海滩，你也不幸的卷入其中...", 3000);
            if (elapsedTicks >= 36003) {
                this.showReviveDialog();
            }
        }

        // At exactly 20000 ticks every owned plot is lost at once; each loss shows its own
        // message, so only the last stays visible.
        if (elapsedTicks == 20000) {
            for (int i = 0; i < plotSlots.length; ++i) {
                if (plotSlots[i] == plotCodes[i] && plotSlots[i] != 0) {
                    this.setPlotItem(plotSlots[i], false);
                }
            }
        }

        if (elapsedTicks % 1800 == 0) {
            int newcomers = Math.abs(random.nextInt() % 3);

            speechFlag = true;
            this.showMessage(brotherNews[newcomers], 3000);

            for (int i = 0; i < newcomers + 1; ++i) {
                this.addBrother(Math.abs(random.nextInt() % 5), 1);
            }
        }

        if (elapsedTicks % 600 == 0) {
            this.collectIncome();
        }

        // Picks one random plot code; if it is owned it is lost, so the chance grows with the
        // number of plots held.
        if (elapsedTicks % 900 == 0) {
            int lostCode = plotCodes[Math.abs(random.nextInt() % plotCodes.length)];
            int ownedCode = 0;

            for (int i = 0; i < plotSlots.length; ++i) {
                if (plotSlots[i] == lostCode) {
                    ownedCode = lostCode;
                }
            }

            if (ownedCode != 0) {
                this.setPlotItem(ownedCode, false);
            }
        }
    }

    /**
     * One logic tick: times the overlay message, runs at most one script line, then advances the
     * current screen. It finishes with a repaint, or with the timed event step, which repaints
     * itself.
     */
    public void updateLogic() {
        if (messageActive) {
            messageElapsed += frameDelay;
            if (messageElapsed >= messageDuration) {
                messageActive = false;
            }
        }

        // While loadGameData runs var.s on another thread the script is not stepped here.
        if (!loadingScript) {
            this.stepScript();
        }

        ++frameCounter;
        switch (screenState) {
            // Ending: the picture drifts down-right until x reaches the centre plus 20, then
            // down-left at twice the vertical speed until x is the centre less 40, and it stops
            // once y is within 30 pixels of the bottom.
            case 10:
                if (menuScrollUp) {
                    ++menuTick;
                }

                if (!viewReversing && viewX <= MenuCanvas.screenWidth / 2 + 20 && viewY < MenuCanvas.screenHeight - 30) {
                    ++viewX;
                    ++viewY;
                    if (viewX >= MenuCanvas.screenWidth / 2 + 20) {
                        viewReversing = true;
                    }
                }

                if (viewReversing && viewY < MenuCanvas.screenHeight - 30) {
                    --viewX;
                    viewY += 2;
                    if (viewX <= MenuCanvas.screenWidth / 2 - 40) {
                        viewReversing = false;
                    }
                }
                break;
            case 11:
                // animTick alternates between 0 and 5.
                animTick += 5;
                if (animTick >= 6) {
                    animTick = 0;
                }

                // The calendar follows wall time, one tick per second, and only while the map is
                // shown.
                if (System.currentTimeMillis() - lastClockTime >= 1000L) {
                    lastClockTime = System.currentTimeMillis();
                    this.advanceCalendar();
                }

                this.handleInput();

                // actors[0] is the player. The unit currently moved by a script walk is skipped.
                for (int i = 1; i < actors.size(); ++i) {
                    Unit actor = (Unit) actors.elementAt(i);
                    // Each NPC turns at random about 1 in 30 ticks. On screen it chases the player
                    // if animated and steps if the way is free; otherwise it picks a new random
                    // direction at once, since a chance of 1 always passes.
                    if (walkActorId != i && actor.animating) {
                        this.maybeMoveRandomly(actor, 30);
                        if (this.isOnScreen(actor)) {
                            // canPlaceActor can start this NPC's script here if it walks into the
                            // player during free play.
                            if (this.canPlaceActor(actor)) {
                                if (actor.animated) {
                                    this.chaseTarget(actor, player);
                                }

                                this.stepActor(actor);
                            } else {
                                this.maybeMoveRandomly(actor, 1);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (arrowFrame++ > 3) {
                    arrowFrame = 0;
                }
                break;
            case 14:
                messageElapsedOld += frameDelay;

                if (messageTimeout > 0 && messageElapsedOld >= messageTimeout) {
                    speechFlag = false;
                    messageElapsedOld = 0;
                    this.setFlowState(3);
                    screenState = 11;
                }
                break;
            // Battle tick: advances running special effects, moves the player from held keys, then
            // runs every other unit's AI. Exceptions are swallowed so a unit list changed by a
            // kill cannot stop the loop.
            case 19: {
                if (!missionActive) {
                    break;
                }

                if (axeThrown) {
                    ++axeThrowTick;
                }

                if (grenadeActive) {
                    ++grenadeTick;
                }

                if (fireBottleActive) {
                    ++fireBottleTick;
                }

                if (thunderActive) {
                    ++thunderTick;
                }

                if (zapActive) {
                    ++effectTick;
                }

                this.handleHeldKeys();
                int unitIndex = 1;

                try {
                    for (; unitIndex < missionActors.size() && unitIndex >= 0 && unitIndex < missionActors.size(); unitIndex++) {
                        Unit unit = (Unit) missionActors.elementAt(unitIndex);
                        // The group heal refills every team-1 unit, the player included only if
                        // reached by this loop, which starts at 1.
                        if (unit.team == 1 && healAllFlag) {
                            unit.health = unit.maxHealth;
                        }

                        if (unit.active) {
                            // targetIndex is the unit's target in missionActors. A
                            // negative value means no target, and targets are occasionally
                            // re-picked.
                            if (unit.targetIndex < 0 || random.nextInt() % 100 == 2) {
                                // An enemy (team 0) picks any active team-1 unit, and about 1 in
                                // 10 picks index 0, the player; a brother picks an active enemy.
                                // Retargeting happens when there is no target or about 1 in 200
                                // ticks, since a negative int never leaves remainder 2.
                                int targetIndex = Math.abs(random.nextInt() % missionActors.size());
                                Unit target = (Unit) missionActors.elementAt(targetIndex);
                                if (target.active && targetIndex != unitIndex) {
                                    if (unit.team == 0) {
                                        if (target.team == 1) {
                                            unit.targetIndex = targetIndex;
                                            if (random.nextInt() % 10 == 0) {
                                                unit.targetIndex = 0;
                                            }
                                        }
                                    } else if (target.team == 0) {
                                        unit.targetIndex = targetIndex;
                                    }
                                }
                            }

                            if (unit.targetIndex >= 0) {
                                Unit target = (Unit) missionActors.elementAt(unit.targetIndex);
                                // Attacks about 1 in 15 ticks while the target lives, then moves
                                // toward it, or turns at random when the step would leave the
                                // floor.
                                if (random.nextInt() % 15 == 0 && unit.targetIndex >= 0 && target.health > 0) {
                                    unit.attack(target);
                                }

                                this.chaseAxis(unit, target);
                                if (this.isInBounds(unit)) {
                                    this.stepActorDirection(unit);
                                } else {
                                    this.maybeTurnRandomly(unit, 1);
                                }
                            }
                        }
                    }

                    healAllFlag = false;
                } catch (Exception e) {
                }
                break;
            }
            case 36:
                // Runs walkSteps + 1 moves, then hands control back to the script. Actor 0 is the
                // player, moved with camera handling.
                if (walkCounter++ <= walkSteps) {
                    if (walkActorId == 0) {
                        this.handleActorMove(walkDirection);
                        break;
                    }
                    Unit walker = this.findActorById(walkActorId);
                    if (this.canPlaceActor(walker)) {
                        this.stepActor(walker);
                    }
                    break;
                }
                this.setFlowState(3);
                screenState = 11;
                walkActorId = -1;
                break;
            default:
                break;
        }

        // During the loading screen the timed event is not advanced.
        if (timedEventActive && screenState != 13) {
            this.updateAnimation();
        }

        if (!timedEventActive) {
            this.repaintNow();
        }
    }

    /**
     * Draws each character by clipping a strip image at spacing-pixel cells; the glyph index is
     * the character code minus 48, since a one-character String's hashCode is that code. For "305"
     * with spacing 7, '3' is glyph 3 and the strip is drawn 21 pixels left of the cell. The clip
     * is restored afterwards.
     */
    public static void drawDigits(Graphics graphics, Image image, String digits, int x, int y,
                                  int spacing, int gap) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        for (int i = 0; i < digits.length(); ++i) {
            int code = digits.substring(i, i + 1).hashCode();
            int digitX = i * (spacing + gap) + x;
            int digitY = y;
            // '/' is drawn with the glyph that follows '9'
            if (code == 47) {
                code = 58;
            }

            int glyph = code - 48;
            graphics.setClip(digitX, digitY, spacing, image.getHeight());
            graphics.drawImage(image, digitX - glyph * spacing, digitY, 20);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws in passes, each a switch on screenState: full-screen scenes first (ending, battle,
     * brothers arriving, banners, big map), then the scrolled map, actors and HUD for every
     * map-based state, then the menus in a fixed stacking order, and last the overlay message and
     * loading caption. Later passes draw over earlier ones, so menu states show the map beneath
     * them.
     */
    public void paint(Graphics graphics) {
        this.graphics = graphics;
        graphics.setFont(smallFont);
        switch (screenState) {
            case 10:
                graphics.setFont(largeFont);
                graphics.setColor(150, 20, 0);
                graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                graphics.drawImage(endImage, viewX, viewY, 0);
                menuScrollUp = true;
                // titleTick advances on paints where menuTick is a multiple of 4. Values 0 to 6
                // reveal the first line a character at a time and 7 to 13 the second, after which
                // both stay complete.
                if (menuTick % 4 == 0) {
                    ++titleTick;
                }

                if (titleTick < 7) {
                    drawOutlinedText(graphics, endingFirstLines[titleTick % 7], 20, 60, 0, 0xFFFFFF);
                } else {
                    drawOutlinedText(graphics, endingFirstLines[6], 20, 60, 0, 0xFFFFFF);
                }

                if (titleTick >= 7 && titleTick < 14) {
                    drawOutlinedText(graphics, endingSecondLines[titleTick % 7], 20, 100, 0, 0xFFFFFF);
                } else if (titleTick >= 14) {
                    drawOutlinedText(graphics, endingSecondLines[6], 20, 100, 0, 0xFFFFFF);
                }

                if (blinkFrame++ >= 3) {
                    blinkFrame = 0;
                }

                if (adImage != null) {
                    graphics.drawImage(
                            adImage, 10, MenuCanvas.screenHeight - 9 + blinkFrame + MenuCanvas.iconOffsetX, 20);
                }
                break;
            case 19: {
                if (!missionActive) {
                    break;
                }

                if (backgroundImage != null) {
                    drawImageIfPresent(graphics, backgroundImage, 0, MenuCanvas.screenHeight - backgroundImage.getHeight() + MenuCanvas.labelOffsetX);
                }

                // Units are drawn from the top of the floor down, by bottom edge, so nearer units
                // overlap farther ones. Dead units are skipped.
                int[] sortKeys = new int[missionActors.size()];
                int[] order = new int[missionActors.size()];

                for (int i = 0; i < sortKeys.length; ++i) {
                    Unit unit = (Unit) missionActors.elementAt(i);
                    sortKeys[i] = unit.screenY + unit.frameHeight;
                    order[i] = i;
                }

                // selection sort by bottom edge so nearer units are drawn last
                for (int i = 0; i < missionActors.size() - 1; ++i) {
                    int minKey = sortKeys[i];
                    int minOrder = order[i];
                    int minIndex = i;

                    for (int j = i + 1; j < missionActors.size(); ++j) {
                        if (sortKeys[j] < minKey) {
                            minKey = sortKeys[j];
                            minOrder = order[j];
                            minIndex = j;
                        }
                    }

                    sortKeys[minIndex] = sortKeys[i];
                    sortKeys[i] = minKey;
                    order[minIndex] = order[i];
                    order[i] = minOrder;
                }

                for (int i = 0; i < order.length; ++i) {
                    Unit unit = (Unit) missionActors.elementAt(order[i]);
                    if (unit.health > 0) {
                        unit.paint(graphics);
                    }
                }

                for (int i = 0; i < effects.size(); ++i) {
                    ((Effect) effects.elementAt(i)).render(graphics, 0, 0);
                }

                // Grenade: the screen flashes red and white on alternate ticks while a bolt moves
                // 10 pixels per tick from the player. From tick 3 (30 pixels out) blasts appear
                // near the player and at random floor spots, and the effect ends after tick 10.
                if (grenadeActive) {
                    if (frameCounter % 2 == 0) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    int leftX = player.screenX - 10 * grenadeTick;
                    int rightX = player.screenX + 10 * grenadeTick;
                    if (player.facing == 2) {
                        if (leftX > player.screenX - 30) {
                            graphics.drawImage(thunderImage, leftX, player.screenY, 0);
                        } else {
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], player.screenX - 30, player.screenY);
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], player.screenX - 40, player.screenY - 10);
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], player.screenX - 45, player.screenY + 5);
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                        }

                        if (grenadeTick > 10) {
                            grenadeActive = false;
                        }

                        if (grenadeTick % 7 == 0) {
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                        }
                    } else {
                        if (rightX < player.screenX + 30) {
                            graphics.drawImage(thunderImage, rightX, player.screenY, 0);
                        } else {
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], player.screenX + 30, player.screenY);
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], player.screenX + 40, player.screenY - 10);
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], player.screenX + 45, player.screenY + 5);
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                            drawImageIfPresent(graphics, blastFrames[grenadeTick % 7], Math.abs(random.nextInt() % MenuCanvas.screenWidth), Math.abs(random.nextInt() % 60 + 115));
                        }

                        if (grenadeTick > 10) {
                            grenadeActive = false;
                        }
                    }
                }

                // Thrown axe: frames load on first use, fly 10 pixels per tick along the player's
                // facing and end when off screen.
                if (axeThrown) {
                    if (axeFrames == null) {
                        axeFrames = splitImageFrames(commonPak.createImage("/axe.i"), 20, 20);
                    }

                    axeLeftX = player.screenX - 10 * axeThrowTick;
                    axeRightX = player.screenX + 10 * axeThrowTick;
                    if (player.facing == 2) {
                        drawImageIfPresent(graphics, axeFrames[frameCounter % 4], axeLeftX, player.screenY);
                        if (axeLeftX < 0 || axeLeftX > MenuCanvas.screenWidth || player.screenY < 0 || player.screenY > MenuCanvas.screenHeight) {
                            axeThrown = false;
                        }
                    } else {
                        drawImageIfPresent(graphics, axeFrames[frameCounter % 4], axeRightX, player.screenY);
                        if (axeRightX < 0 || axeRightX > MenuCanvas.screenWidth || player.screenY < 0 || player.screenY > MenuCanvas.screenHeight) {
                            axeThrown = false;
                        }
                    }
                }

                // Fire bottle: three flame frames advance 10 pixels per tick and end after tick
                // 15. When the player faces right they start from x 30 and 50.
                if (fireBottleActive) {
                    if (player.facing == 2) {
                        drawImageIfPresent(graphics, fireFrames[frameCounter % 2], player.screenX - fireBottleTick * 10, player.screenY - 20);
                        drawImageIfPresent(graphics, fireFrames[frameCounter % 2], player.screenX - fireBottleTick * 10 - 20, player.screenY - 10);
                        drawImageIfPresent(graphics, fireFrames[frameCounter % 2], player.screenX - fireBottleTick * 10, player.screenY);
                        if (fireBottleTick > 15) {
                            fireBottleActive = false;
                            fireBottleTick = 0;
                        }
                    } else {
                        drawImageIfPresent(graphics, fireFrames[frameCounter % 2], fireBottleTick * 10 + 30, player.screenY - 20);
                        drawImageIfPresent(graphics, fireFrames[frameCounter % 2], fireBottleTick * 10 + 50, player.screenY - 10);
                        drawImageIfPresent(graphics, fireFrames[frameCounter % 2], fireBottleTick * 10 + 30, player.screenY);
                        if (fireBottleTick > 15) {
                            fireBottleActive = false;
                            fireBottleTick = 0;
                        }
                    }
                }

                // Enemy specials, chosen by aiType 0 to 4, start at random while idle: about 1 in
                // 30 paints for thunder and 1 in 50 for the others. Only drawing happens here;
                // damage to the player is not applied in this method.
                for (int i = 1; i < missionActors.size() && i >= 0 && i < missionActors.size(); i++) {
                    Unit unit = (Unit) missionActors.elementAt(i);
                    if (unit.health > 0) {
                        int leftX = unit.screenX - 5 * (frameCounter % 25);
                        int rightX = unit.screenX + 5 * (frameCounter % 25);
                        if (unit.aiType == 0) {
                            if (!thunderActive && Math.abs(random.nextInt() % 30) == 0) {
                                thunderActive = true;
                            }

                            if (thunderActive) {
                                if (unit.facing == 2) {
                                    if (leftX > unit.screenX - 30) {
                                        graphics.drawImage(thunderImage, leftX, unit.screenY, 0);
                                    } else {
                                        drawImageIfPresent(graphics, blastFrames[thunderTick % 7], unit.screenX - 30, unit.screenY);
                                    }

                                    if ((thunderTick + 1) % 7 == 0) {
                                        thunderActive = false;
                                    }
                                } else {
                                    if (rightX < unit.screenX + 30) {
                                        graphics.drawImage(thunderImage, rightX, unit.screenY, 0);
                                    } else {
                                        drawImageIfPresent(graphics, blastFrames[thunderTick % 7], unit.screenX + 30, unit.screenY);
                                    }

                                    if ((thunderTick + 1) % 7 == 0) {
                                        thunderActive = false;
                                    }
                                }
                            }
                        }

                        if (unit.aiType == 1) {
                            if (!enemyAxeActive && Math.abs(random.nextInt() % 50) == 0) {
                                enemyAxeActive = true;
                            }

                            if (enemyAxeActive) {
                                if (axe2Frames == null) {
                                    axe2Frames = splitImageFrames(commonPak.createImage("/axe2.i"), 14, 14);
                                }

                                if (unit.facing == 2) {
                                    drawImageIfPresent(graphics, axe2Frames[frameCounter % 4], leftX, unit.screenY);
                                    if (leftX < 0 || leftX > MenuCanvas.screenWidth || unit.screenY < 0 || unit.screenY > MenuCanvas.screenHeight) {
                                        enemyAxeActive = false;
                                    }
                                } else {
                                    drawImageIfPresent(graphics, axe2Frames[frameCounter % 4], rightX, unit.screenY);
                                    if (rightX < 0 || rightX > MenuCanvas.screenWidth || unit.screenY < 0 || unit.screenY > MenuCanvas.screenHeight) {
                                        enemyAxeActive = false;
                                    }
                                }
                            }
                        }

                        // aiType 2 and 4 only add an Effect, in slot 0 or 1, for the unit and
                        // clear the flag at once.
                        if (unit.aiType == 2) {
                            if (!flameActive && Math.abs(random.nextInt() % 50) == 0) {
                                flameActive = true;
                            }

                            if (flameActive) {
                                unit.slot = 0;
                                Effect effect = new Effect((byte) 0, unit, this, 0, 0);
                                effects.addElement(effect);
                                flameActive = false;
                            }
                        }

                        // aiType 3 draws three flames at positions rolled when it starts, for 31
                        // ticks of effectTick.
                        if (unit.aiType == 3) {
                            if (!zapActive && Math.abs(random.nextInt() % 50) == 0) {
                                zapActive = true;
                                zapX1 = Math.abs(random.nextInt() % MenuCanvas.screenWidth);
                                zapY1 = Math.abs(random.nextInt() % 50 + 130);
                                zapX2 = Math.abs(random.nextInt() % MenuCanvas.screenWidth);
                                zapY2 = Math.abs(random.nextInt() % 50 + 130);
                                zapX3 = Math.abs(random.nextInt() % MenuCanvas.screenWidth);
                                zapY3 = Math.abs(random.nextInt() % 50 + 130);
                            }

                            if (zapActive) {
                                drawImageIfPresent(graphics, fireFrames[frameCounter % 2], zapX1, zapY1);
                                drawImageIfPresent(graphics, fireFrames[frameCounter % 2], zapX2, zapY2);
                                drawImageIfPresent(graphics, fireFrames[frameCounter % 2], zapX3, zapY3);

                                if (effectTick > 30) {
                                    zapActive = false;
                                    effectTick = 0;
                                }
                            }
                        }

                        if (unit.aiType == 4) {
                            if (!extraActive && Math.abs(random.nextInt() % 50) == 0) {
                                extraActive = true;
                            }

                            if (extraActive) {
                                unit.slot = 1;
                                Effect effect = new Effect((byte) 0, unit, this, 0, 0);
                                effects.addElement(effect);
                                extraActive = false;
                            }
                        }
                    }
                }
                break;
            }
            case 25:
                if (remainingEnemies < 0) {
                    break;
                }
            case 23:
            case 28:
                if (screenState == 28) {
                    callMenu.paint(graphics);
                }
                break;
            case 27:
                // Brothers arriving: the pager image slides down 10 pixels per paint. At 150 the
                // next brothers join the battle, up to 5: with rosterSize 8 and 5 already spawned,
                // 3 arrive. Play then returns to state 19.
                if (backgroundImage != null) {
                    drawImageIfPresent(graphics, backgroundImage, 0, MenuCanvas.screenHeight - backgroundImage.getHeight());
                }

                graphics.setColor(255, 0, 0);
                if (zrImage == null) {
                    zrImage = commonPak.createImage("/zr.i");
                }

                graphics.drawImage(zrImage, MenuCanvas.screenWidth - 90, pagerCounter, 20);
                if (pagerCounter >= 150) {
                    pagerCounter = 0;
                    int arriving = rosterSize - spawnedCount;
                    if (arriving >= 5) {
                        arriving = 5;
                    }

                    for (int i = 0; i < arriving; ++i) {
                        // Roster entries are taken in order from spawnedCount, so earlier brothers
                        // always fight first.
                        Unit brother = new Unit(brotherUnitFiles[roster[spawnedCount + i]], i + 1, 1);
                        if (i % 2 == 1) {
                            brother.screenX = 120;
                        } else {
                            brother.screenX = 135;
                        }

                        brother.screenY = i * 10 + 115;
                        brother.facing = 2;
                        missionActors.addElement(brother);
                    }

                    spawnedCount += arriving;
                    screenState = 19;
                }

                for (int i = 0; i < effects.size(); ++i) {
                    ((Effect) effects.elementAt(i)).render(graphics, scrollX + 150, scrollY);
                }

                if (pagerCounter <= 150) {
                    pagerCounter += 10;
                }
                break;
            case 45:
                // The banner is rebuilt on each paint from battleBanner; it shows only while state
                // 45 is set around the repaintNow in startMission and endMission.
                if (battleBanner == 0) {
                    battleStartBanner = new ListMenu(null, battleStartItems, 0, 0, 1, 1, 75);
                    battleStartBanner.rowHeight = 25;
                    battleStartBanner.centerVertically();
                    battleStartBanner.centerHorizontally();
                    battleStartBanner.paint(graphics);
                    break;
                }
                battleEndBanner = new ListMenu(null, battleEndItems, 0, 0, 1, 1, 75);
                battleEndBanner.rowHeight = 25;
                battleEndBanner.centerVertically();
                battleEndBanner.centerHorizontally();
                battleEndBanner.paint(graphics);
                break;
            case 46: {
                // Places the player marker on the big map from the plot code in variable s,
                // grouped by hundreds as in plotCodes; unlisted codes fall back to the first spot.
                int plotCode = getVariable("s");
                int markerX = 20;
                int markerY = 97;
                if (plotCode >= 0 && plotCode <= 103) {
                    markerX = 20;
                    markerY = 97;
                } else if (plotCode == 200) {
                    markerX = 15;
                    markerY = 168;
                } else if (plotCode >= 300 && plotCode <= 310) {
                    markerX = 75;
                    markerY = 97;
                } else if (plotCode >= 400 && plotCode <= 406) {
                    markerX = 75;
                    markerY = 170;
                } else if (plotCode == 500) {
                    markerX = 130;
                    markerY = 15;
                } else if (plotCode >= 600 && plotCode <= 603) {
                    markerX = 60;
                    markerY = 15;
                } else if (plotCode >= 700 && plotCode <= 708) {
                    markerX = 140;
                    markerY = 70;
                }
                if (mapImage == null) {
                    mapImage = loadImage("/map.i");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                graphics.drawImage(mapImage, 0, MenuCanvas.screenHeight - mapImage.getHeight() + MenuCanvas.mapOffsetY, 20);
                graphics.drawImage(brotherImage, markerX, markerY + 5, 0);
                break;
            }
            default:
                break;
        }

        // Every map-based state draws the map first, so menus and speech appear over it.
        switch (screenState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 30:
            case 33:
            case 34:
            case 36:
                // In map states the spawned count and the grenade and fire bottle flags are
                // cleared, so nothing from a previous battle carries into the next one.
                spawnedCount = 0;
                grenadeActive = false;
                fireBottleActive = false;

                try {
                    // Skipped before any level has set the tile size, and while menuSource is 28,
                    // because state 23 is also the battle item confirmation.
                    if (tileWidth != 0 && tileHeight != 0 && screenState != 13 && menuSource != 28) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                        this.redrawViewport();
                        this.drawMapLayer(graphics);
                        int size = actors.size();
                        int[] sortKeys = new int[size];
                        int[] order = new int[size];
                        if (screenState != 19) {
                            // Selection sort by bottom edge, with the sort keys filled during the
                            // first outer pass; each actor is drawn as soon as its place is fixed,
                            // and only active actors on screen are drawn.
                            int firstPass = 1;
                            Unit first = (Unit) actors.elementAt(0);
                            sortKeys[0] = first.positionY + first.frameHeight;
                            order[0] = 0;

                            // selection sort by bottom edge, filling keys during the first pass
                            for (int i = 0; i < size; ++i) {
                                if (i < size - 1) {
                                    int minKey = sortKeys[i];
                                    int minOrder = order[i];
                                    int minIndex = i;

                                    for (int j = i + 1; j < size; ++j) {
                                        if (firstPass != 0) {
                                            Unit other = (Unit) actors.elementAt(j);
                                            sortKeys[j] = other.positionY + other.frameHeight;
                                            order[j] = j;
                                        }

                                        if (sortKeys[j] < minKey) {
                                            minKey = sortKeys[j];
                                            minOrder = order[j];
                                            minIndex = j;
                                        }
                                    }

                                    firstPass = 0;
                                    sortKeys[minIndex] = sortKeys[i];
                                    sortKeys[i] = minKey;
                                    order[minIndex] = order[i];
                                    order[i] = minOrder;
                                }

                                Unit actor = (Unit) actors.elementAt(order[i]);
                                if (actor.active && this.isOnScreen(actor)) {
                                    actor.drawSprite(graphics, scrollX, scrollY);
                                }
                            }
                        }

                        // Layer 1 is drawn after the actors, so its tiles such as roofs cover
                        // them.
                        int startColumn = this.firstVisibleColumn();
                        int startRow = this.firstVisibleRow();
                        int columns = this.visibleColumns();
                        int rows = this.visibleRows();
                        int endRow = startRow + rows;
                        int endColumn = startColumn + columns;

                        for (int row = startRow; row < endRow; ++row) {
                            for (int col = startColumn; col < endColumn; ++col) {
                                byte tile = this.tileAt(col, row, 1);
                                if (tile != 0) {
                                    drawTile(graphics, tileImage, col * tileWidth + scrollX, row * tileHeight + scrollY, tile - 1, tileWidth, tileHeight, tileImage.getWidth() / tileWidth);
                                }
                            }
                        }
                    }

                    // HUD: brother count and money at the top, date at the bottom, each drawn with
                    // the digit strip.
                    if (menuSource != 28) {
                        graphics.drawImage(brotherImage, 5, 3, 0);
                        graphics.drawImage(xImage, 25, 8, 0);
                        drawDigits(graphics, numberImage, rosterSize + "", 35, 5, 7, 0);
                        graphics.drawImage(moneyImage, MenuCanvas.screenWidth - 100, 3, 0);
                        drawDigits(graphics, numberImage, player.money + "", MenuCanvas.screenWidth - 80, 5, 7, 0);
                        drawDigits(graphics, numberImage, yearValue + "", MenuCanvas.screenWidth - 130, MenuCanvas.screenHeight - 15 + MenuCanvas.iconOffsetY, 7, 0);
                        graphics.drawImage(yearImages[0], MenuCanvas.screenWidth - 100, MenuCanvas.screenHeight - 15 + MenuCanvas.iconOffsetY, 20);
                        drawDigits(graphics, numberImage, monthValue + "", MenuCanvas.screenWidth - 75, MenuCanvas.screenHeight - 15 + MenuCanvas.iconOffsetY, 7, 0);
                        graphics.drawImage(yearImages[1], MenuCanvas.screenWidth - 60, MenuCanvas.screenHeight - 15 + MenuCanvas.iconOffsetY, 20);
                        drawDigits(graphics, numberImage, dayOfMonth + "", MenuCanvas.screenWidth - 35, MenuCanvas.screenHeight - 15 + MenuCanvas.iconOffsetY, 7, 0);
                        graphics.drawImage(yearImages[2], MenuCanvas.screenWidth - 20, MenuCanvas.screenHeight - 15 + MenuCanvas.iconOffsetY, 20);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

        switch (screenState) {
            case 16:
                statusMenu.paint(graphics);
                break;
            default:
                break;
        }

        switch (screenState) {
            case 20:
                shopMenu.paint(graphics);
                break;
            case 33:
                buyBrotherShop.paint(graphics);
                break;
            default:
                break;
        }

        switch (screenState) {
            // Speech box at the bottom, or at the top when speakerIndex is 1. If the speaker's
            // name matches an actor, the top-left 16 by 16 pixels of its image are shown as a
            // portrait; otherwise the name moves 20 pixels left.
            case 12: {
                int offsetY = 52;
                if (speakerIndex == 1) {
                    offsetY = -70;
                }

                int speakerId = this.findActorIndexByName(speakerName);
                int nameShift = 0;
                if (speakerId < 0) {
                    nameShift = 20;
                }

                drawOutlinedText(graphics, speakerName, 25 - nameShift, 75 + offsetY, 16777215, 0);
                if (speakerId >= 0) {
                    Unit speaker = this.findActorById(speakerId);
                    graphics.setColor(0);
                    graphics.drawRect(3, 75 + offsetY, 17, 17);
                    graphics.setColor(16777215);
                    graphics.fillRect(4, 76 + offsetY, 16, 16);
                    graphics.setClip(4, 76 + offsetY, 16, 16);
                    drawImageIfPresent(graphics, speaker.image, 4, 76 + offsetY);
                    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                }

                int shownLines = 0;

                // At most two lines show from speechPageStart, which keyPressed advances.
                for (int page = speechPageStart; page < speechPages.length; ++page) {
                    drawOutlinedText(graphics, speechPages[page], 5, 95 + (page - speechPageStart) * 19 + offsetY, 0, 16777215);
                    if (++shownLines >= 2) {
                        break;
                    }
                }

                drawImageIfPresent(graphics, adImage, MenuCanvas.screenWidth / 2, 118 + offsetY + arrowFrame + MenuCanvas.leftOffset);
                break;
            }
            // Loading screen. It returns early until a script with lines is loaded, which also
            // skips the overlays drawn at the end of paint.
            case 13: {
                if (axeImages == null) {
                    axeImages = splitImageFrames(commonPak.createImage("/axe.i"), 20, 20);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                graphics.setColor(16777215);
                String loadingText = "加载中...";
                int textX = (MenuCanvas.screenWidth - measureTextWidthWithFont(loadingText, smallFont)) / 2;
                graphics.drawString(loadingText, textX - 25, MenuCanvas.screenHeight / 2 - 20, 20);
                if (scriptTotal <= 0) {
                    return;
                }

                // Progress is scriptIndex over scriptTotal: 10 of 40 lines shows 25 percent and a
                // 34-pixel bar, both capped at full. The axe icon alternates frames 2 and 3.
                int percent = 100 * scriptIndex / scriptTotal;
                if (percent >= 100) {
                    percent = 100;
                }

                graphics.drawString(percent + "%", textX + 35 + layoutOffset, MenuCanvas.screenHeight / 2 - 20, 20);
                graphics.drawRect(18, 150, 140, 13);
                graphics.setColor(16711680);
                int barWidth = scriptIndex * 138 / scriptTotal;
                if (barWidth > 138) {
                    barWidth = 138;
                }

                if (scriptTotal > 5) {
                    graphics.fillRect(19, 151, barWidth, 12);
                    graphics.drawImage(axeImages[scriptIndex % 2 + 2], barWidth - 4, 114, 0);
                }
                break;
            }
            case 14:
                if (speechFlag) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                }
                if (speechLines.length > 0) {
                    noticeMenu.paint(graphics);
                }
                break;
            case 17:
                statusPage.paint(graphics);
                break;
            case 18:
                settingsMenu.paint(graphics);
                break;
            case 21:
                buyItemMenu.paint(graphics);
                break;
            case 22:
                sellItemMenu.paint(graphics);
                break;
            case 30:
                plotMenu.paint(graphics);
                break;
            case 34:
                buyBrotherMenu.paint(graphics);
                break;
            default:
                break;
        }

        switch (screenState) {
            case 24:
            case 25:
            case 26:
                if (useMenu != null) {
                    useMenu.paint(graphics);
                }
                break;
            default:
                break;
        }

        // The confirmation redraws the list it belongs to, found by its title, before drawing
        // itself on top.
        switch (screenState) {
            case 23:
                if (confirmDialog.title.compareTo("购买物品") == 0) {
                    buyItemMenu.paint(graphics);
                } else if (confirmDialog.title.compareTo("卖出物品") == 0) {
                    sellItemMenu.paint(graphics);
                } else if (confirmDialog.title.compareTo("使用物品") == 0) {
                    useMenu.paint(graphics);
                }

                if (confirmDialog.title.compareTo("购买小弟") == 0) {
                    buyBrotherMenu.paint(graphics);
                }

                confirmDialog.paint(graphics);
                break;
            // The pause text is wrapped to the full screen width and each line is centred.
            case 52: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                String[] lines = wrapText("游戏暂停按左软键返回\n\n\n如果您在打电话，请在\n\n挂断电话后返回游戏！\n", MenuCanvas.screenWidth);
                graphics.setFont(MenuCanvas.menuFont);

                for (int i = 0; i < lines.length; ++i) {
                    drawOutlinedText(graphics, lines[i],
                            (MenuCanvas.screenWidth - measureTextWidthWithFont(lines[i], MenuCanvas.menuFont)) / 2, 80 + i * 15, 16776960, 0);
                }
                break;
            }
            case 101:
                if (mainImage != null) {
                    graphics.drawImage(mainImage, 0, 0, 20);
                }

                if (blinkFrame++ >= 3) {
                    blinkFrame = 0;
                }

                if (adImage != null) {
                    graphics.drawImage(
                            adImage, MenuCanvas.screenWidth - 10, MenuCanvas.screenHeight - 9 + blinkFrame + MenuCanvas.iconOffsetX, 20);
                }
                break;
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                helpMenu.paint(graphics);
                break;
            // repaint inside paint keeps the main menu redrawing without waiting for the tick
            // thread.
            case 104:
                if (mainImage != null) {
                    graphics.drawImage(mainImage, 0, 0, 20);
                }

                mainMenu.paint(graphics);
                repaint();
                break;
            default:
                break;
        }

        // The overlay message is drawn on top of every screen while messageActive.
        if (messageActive) {
            messageBox.paint(graphics);
        }

        if (frameCounter < 20 && pendingMessage != null) {
            graphics.setFont(largeFont);
            drawOutlinedText(graphics, pendingMessage, 2, 2, 0, 0xFFFFFF);
            graphics.setFont(smallFont);
        }
    }

    /**
     * Returns the matching actor's id, not its list position, or -1 if no name
     * matches.
     */
    public int findActorIndexByName(String actorName) {
        for (int i = 0; i < actors.size(); ++i) {
            if (actorName.compareTo(((Unit) actors.elementAt(i)).name) == 0) {
                return ((Unit) actors.elementAt(i)).id;
            }
        }

        return -1;
    }

    /**
     * Moves the player one step by camera code and fires map items. The tile under the player's
     * hitbox centre runs its item script on entry, unless both it and the previous tile are in
     * targetList. Movement then scrolls or walks when the step is free, or slides around a
     * blocking tile.
     */
    public void handleActorMove(int direction) {
        // reverseDirection is called first because canPlaceActor below probes along
        // player.direction.
        player.reverseDirection(direction);

        int tile = this.tileIndexAt(player.positionX + player.hitOffsetX + player.hitWidth / 2,
                player.positionY + player.hitOffsetY + player.hitHeight / 2);

        int itemIndex = this.findIndexByCode(tile);
        if (itemIndex != -1 && lastTargetTile != tile) {
            int trigger = 1;
            if (this.isInTargetList(tile) && targetVisibleFlag) {
                trigger = 0;
            }

            if (trigger != 0 && screenState != 19) {
                this.loadScript(currentPak, "/" + mapItemNames[itemIndex]);
                this.setFlowState(3);
            }
        }

        if (this.isInTargetList(tile)) {
            targetVisibleFlag = true;
        } else {
            targetVisibleFlag = false;
        }

        lastTargetTile = tile;

        if (this.canPlaceActor(player)) {
            this.moveCamera(direction);
        } else {
            this.moveHeroInDirection(direction);
        }
    }

    // slides the hero around the corner of a blocking tile
    public void moveHeroInDirection(int direction) {
        // Works only right after canPlaceActor(player) stopped on a tile, since it reads
        // blockedFlag from that call. When the tile beyond the centre of the blocked side is open,
        // it nudges one step along the other axis, the way chosen by comparing the player's
        // position with that tile's edge.
        if (!blockedFlag) return;

        int left = player.positionX + player.hitOffsetX;
        int top = player.positionY + player.hitOffsetY;
        int centerX = left + player.hitWidth / 2;
        int centerY = top + player.hitHeight / 2;
        int right = left + player.hitWidth;
        int bottom = top + player.hitHeight;
        int edge;
        switch (direction) {
            case 1:
                if (this.isWalkable(this.tileIndexAt(centerX, top - player.stepSize))) {
                    edge = centerX / tileWidth * tileWidth;
                    if (player.positionX - edge < 0) {
                        this.moveCamera(2);
                        break;
                    }

                    this.moveCamera(4);
                }
                break;
            case 2:
                if (this.isWalkable(this.tileIndexAt(right + player.stepSize, centerY))) {
                    edge = (centerY / tileHeight - 1) * tileHeight;
                    if (player.positionY - edge < 0) {
                        this.moveCamera(3);
                        break;
                    }

                    this.moveCamera(1);
                }
                break;
            case 3:
                if (this.isWalkable(this.tileIndexAt(centerX, bottom + player.stepSize * 2))) {
                    edge = centerX / tileWidth * tileWidth;
                    if (player.positionX - edge < 0) {
                        this.moveCamera(2);
                        break;
                    }

                    this.moveCamera(4);
                }
                break;
            case 4:
                if (this.isWalkable(this.tileIndexAt(left - player.stepSize, centerY))) {
                    edge = (centerY / tileHeight - 1) * tileHeight;
                    if (player.positionY - edge < 0) {
                        this.moveCamera(3);
                        break;
                    }

                    this.moveCamera(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests one stepSize step in the actor's current direction. It also records the probed tile
     * in blockedTile and blockedFlag for the select key, and it can start a collision script (see
     * below), so it is not a pure query.
     */
    public boolean canPlaceActor(Unit actor) {
        // Reset so no earlier probe's result is read by the select key.
        blockedTile = -1;
        blockedFlag = false;

        int left = actor.positionX + actor.hitOffsetX;
        int top = actor.positionY + actor.hitOffsetY;
        int nextX = actor.positionX;
        int nextY = actor.positionY;
        // The hitbox origin and the frame origin move one step along the facing; the frame is
        // tested against the map bounds and the hitbox against tiles.
        switch (actor.direction) {
            case 1:
                top += actor.stepSize;
                nextY += actor.stepSize;
                break;
            case 2:
                left -= actor.stepSize;
                nextX -= actor.stepSize;
                break;
            case 3:
                top -= actor.stepSize;
                nextY -= actor.stepSize;
                break;
            case 4:
                left += actor.stepSize;
                nextX += actor.stepSize;
                break;
            default:
                break;
        }

        // The whole frame must stay inside the map after the step; on a 30 by 20 map of 16-pixel
        // tiles, nextX plus frameWidth must stay below 480.
        if (nextX >= 0 && nextY >= 0 && nextX + actor.frameWidth < mapWidth * tileWidth
                && nextY + actor.frameHeight < mapHeight * tileHeight) {
            // Nine probes: edge midpoints, corners and centre of the shifted hitbox. The first
            // blocking one is left in blockedTile.
            int tile = this.tileIndexAt(left + actor.hitWidth / 2, top);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left + actor.hitWidth / 2, top + actor.hitHeight);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left, top + actor.hitHeight / 2);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left + actor.hitWidth, top + actor.hitHeight / 2);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left, top);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left + actor.hitWidth, top);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left + actor.hitWidth, top + actor.hitHeight);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left, top + actor.hitHeight);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            tile = this.tileIndexAt(left + actor.hitWidth / 2, top + actor.hitHeight / 2);
            blockedTile = tile;
            if (!this.isWalkable(tile)) {
                blockedFlag = true;
                return false;
            }

            int free = 1;

            // Then five probe points of the hitbox against every other actor; an actor blocks when
            // any of them lies inside it.
            for (int i = 0; i < actors.size(); ++i) {
                Unit other = (Unit) actors.elementAt(i);
                if (!other.equals(actor)) {
                    if (other.containsWorldPoint(left, top)) {
                        free = 0;
                    } else if (other.containsWorldPoint(left + actor.hitWidth, top)) {
                        free = 0;
                    } else if (other.containsWorldPoint(left, top + actor.hitHeight)) {
                        free = 0;
                    } else if (other.containsWorldPoint(left + actor.hitWidth, top + actor.hitHeight)) {
                        free = 0;
                    } else if (other.containsWorldPoint(left + actor.hitWidth / 2, top + actor.hitHeight / 2)) {
                        free = 0;
                    }

                    // An animated, living NPC walking into actors[0], the player, during free play
                    // outside battle becomes the target and starts its script.
                    if (free == 0) {
                        if (!actor.equals(player) && i == 0 && actor.animated
                                && actor.health > 0 && flowState == 5
                                && callMenu == null) {
                            targetActorId = actor.id;
                            if (player.health > 0) {
                                this.loadScript(currentPak, actor.scriptFile);
                            }

                            this.setFlowState(3);
                        }

                        // The player bumping an animated actor turns that actor and starts its
                        // script, so such actors talk on contact while others need the select key.
                        if (actor.equals(player)) {
                            targetActorId = ((Unit) actors.elementAt(i)).id;
                            Unit target = this.findActorById(targetActorId);
                            if (target != null && flowState == 5 && callMenu == null && target.animated) {
                                target.reverseDirection(player.direction);
                                if (player.health > 0) {
                                    this.loadScript(currentPak, this.findActorById(targetActorId).scriptFile);
                                }

                                this.setFlowState(3);
                            }
                        }

                        return false;
                    }
                }
            }
            return true;
        }

        // Outside the map: blockedTile stays -1 and blockedFlag false, and for the player
        // targetActorId is cleared too.
        if (actor.id == 0) {
            targetActorId = -1;
        }

        return false;
    }

    /**
     * Battle floor test for one step along facing: x at least 0, y at least 115 and the frame
     * inside the screen. For example, screenY 116 stepping up by 2 gives 114 and fails.
     */
    public boolean isInBounds(Unit actor) {
        int left = actor.screenX;
        int top = actor.screenY;
        switch (actor.facing) {
            case 1:
                top += actor.stepSize;
                break;
            case 2:
                left -= actor.stepSize;
                break;
            case 3:
                top -= actor.stepSize;
                break;
            case 4:
                left += actor.stepSize;
                break;
            default:
                break;
        }

        return left >= 0 && top >= 115 && left + actor.frameWidth < MenuCanvas.screenWidth
                && top + actor.frameHeight < MenuCanvas.screenHeight;
    }

    /**
     * Assumes settingsMenu exists; rebuilds row 2 from the base label plus the on or off word.
     */
    public void refreshSoundMenuLabel() {
        String soundLabel = "开";
        if (soundEnabled == 0) {
            soundLabel = "关";
        }

        settingsMenu.items[2] = saveMenuItems[2] + soundLabel;
    }

    /**
     * Writes the whole label, so row 2 is correct regardless of its previous text.
     */
    public void refreshSoundLabel() {
        mainMenu.items[2] = "音效：开";
        if (soundEnabled == 0) {
            mainMenu.items[2] = "音效：关";
        }
    }

    /**
     * With chance n the actor turns to a random direction about 1 in n calls; a chance of 1 always
     * turns.
     */
    public void maybeMoveRandomly(Unit actor, int chance) {
        int direction = 0;
        if (random.nextInt() % chance == 0) {
            direction = Math.abs(random.nextInt() % 4) + 1;
        }

        switch (direction) {
            case 1:
                actor.setDirection(1);
                break;
            case 2:
                actor.setDirection(2);
                break;
            case 3:
                actor.setDirection(3);
                break;
            case 4:
                actor.setDirection(4);
                break;
            default:
                break;
        }
    }

    /**
     * Same as maybeMoveRandomly, but for the battle facing.
     */
    public void maybeTurnRandomly(Unit actor, int chance) {
        int direction = 0;
        if (random.nextInt() % chance == 0) {
            direction = Math.abs(random.nextInt() % 4) + 1;
        }

        switch (direction) {
            case 1:
                actor.facing = 1;
                break;
            case 2:
                actor.facing = 2;
                break;
            case 3:
                actor.facing = 3;
                break;
            case 4:
                actor.facing = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Map step in world pixels, only for actors both animating and active; the walk frame advances
     * with it.
     */
    public void stepActor(Unit actor) {
        if (actor.animating && actor.active) {
            switch (actor.direction) {
                case 1:
                    actor.positionY += actor.stepSize;
                    break;
                case 2:
                    actor.positionX -= actor.stepSize;
                    break;
                case 3:
                    actor.positionY -= actor.stepSize;
                    break;
                case 4:
                    actor.positionX += actor.stepSize;
                    break;
                default:
                    break;
            }

            if (++actor.frameOffset >= actor.framesPerDirection) {
                actor.frameOffset = 0;
            }
        }
    }

    /**
     * Battle step in screen pixels along the facing.
     */
    public void stepActorDirection(Unit actor) {
        switch (actor.facing) {
            case 1:
                actor.screenY += actor.stepSize;
                break;
            case 2:
                actor.screenX -= actor.stepSize;
                break;
            case 3:
                actor.screenY -= actor.stepSize;
                break;
            case 4:
                actor.screenX += actor.stepSize;
                break;
            default:
                break;
        }

        if (++actor.frameOffset >= actor.framesPerDirection) {
            actor.frameOffset = 0;
        }
    }

    /**
     * Layer-0 byte 0 means no ground and blocks, and a negative byte in either layer blocks too.
     * An index outside mapData counts as walkable.
     */
    public boolean isWalkable(int tileIndex) {
        try {
            if (this.mapData[tileIndex * 2 + 4] == 0) {
                return false;
            }

            for (int layer = 0; layer < this.mapLayers; ++layer) {
                if (this.mapData[tileIndex * 2 + layer + 4] < 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * World pixels to tile index: with 16-pixel tiles and mapWidth 30, point (40, 20) is row 1,
     * column 2, index 32. Callers must pass coordinates inside the map for a matching tile.
     */
    public int tileIndexAt(int x, int y) {
        return y / tileHeight * mapWidth + x / tileWidth;
    }

    /**
     * True when the actor's frame overlaps the visible world rectangle, whose corner is at
     * (-scrollX, -scrollY).
     */
    public boolean isOnScreen(Unit actor) {
        return actor.positionX + actor.frameWidth > Math.abs(scrollX)
                && actor.positionY + actor.frameHeight > Math.abs(scrollY)
                && actor.positionX < Math.abs(scrollX) + MenuCanvas.screenWidth
                && actor.positionY < Math.abs(scrollY) + MenuCanvas.screenHeight;
    }

    /**
     * Decides, by camera code, whether the camera should follow. The player's centre, from offsetX
     * and offsetY, must be on or past the screen centre in the direction of travel; otherwise the
     * player walks on screen instead.
     */
    public boolean canMoveDirection(int direction) {
        int centerX = player.offsetX + player.frameWidth / 2;
        int centerY = player.offsetY + player.frameHeight / 2;
        int screenCenterX = MenuCanvas.screenWidth / 2;
        int screenCenterY = MenuCanvas.screenHeight / 2;
        if (direction == 2) {
            if (centerX < screenCenterX) {
                return false;
            }

            return true;
        } else if (direction == 4) {
            if (centerX > screenCenterX) {
                return false;
            }

            return true;
        } else if (direction == 3) {
            if (centerY < screenCenterY) {
                return false;
            }

            return true;
        } else if (direction == 1) {
            if (centerY > screenCenterY) {
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Returns null for an unknown id, because elementAt(-1) throws and the exception is caught.
     */
    public Unit findActorById(int id) {
        try {
            int index = this.findActorIndex(id);
            return (Unit) actors.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the list position for an id, -1 when none matches.
     */
    public int findActorIndex(int id) {
        for (int i = 0; i < actors.size(); ++i) {
            if (((Unit) actors.elementAt(i)).id == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Scrolls by distance when the map can still move that way and reports whether it did. Up and
     * left stop at 0. Right stops when the map's right edge meets the screen's: a 480-pixel map on
     * a 176-pixel screen stops at scrollX -304.
     */
    public boolean tryScroll(int direction, int distance) {
        switch (direction) {
            case 1:
                if (scrollY < 0) {
                    scrollY += distance;
                    return true;
                }
                return false;
            case 2:
                if (scrollX - distance > MenuCanvas.screenWidth - mapWidth * tileWidth - distance) {
                    scrollX -= distance;
                    return true;
                }
                return false;
            case 3:
                if (scrollY - distance > MenuCanvas.screenHeight - mapHeight * tileHeight - distance) {
                    scrollY -= distance;
                    return true;
                }
                return false;
            case 4:
                if (scrollX < 0) {
                    scrollX += distance;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Scrolls and moves the player along with it, or, at a map edge or before the player reaches
     * the centre, moves the player on screen within the screen bounds.
     */
    private void moveCamera(int direction) {
        if (this.canMoveDirection(direction)) {
            if (this.tryScroll(direction, player.stepSize)) {
                player.moveInDirection(direction);
            } else {
                player.stepToward(direction, 0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            }
        } else {
            player.stepToward(direction, 0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        }
    }

    /**
     * Puts the camera and player on tile (col, row) by replaying camera steps from the top-left,
     * then marks the view for a full redraw.
     */
    public void scrollToTile(int col, int row) {
        scrollY = 0;
        scrollX = 0;
        player.reset();

        // Replays camera steps from the top-left until the hero reaches the tile, one stepSize at
        // a time.
        for (int x = player.positionX; x < col * tileWidth; x += player.stepSize) {
            this.moveCamera(2);
        }

        for (int y = player.positionY; y < row * tileHeight; y += player.stepSize) {
            this.moveCamera(3);
        }

        viewDirty = true;
        this.redrawViewport();
    }

    /**
     * Shows speech and pauses the script; keyPressed in state 12 pages through it and resumes the
     * script at the end.
     */
    public void showSpeech(String speaker, String content, int speakerIndex) {
        speechPageStart = 0;
        speakerName = speaker;
        this.speakerIndex = speakerIndex;
        speechPages = wrapText(content, MenuCanvas.screenWidth - 20);
        screenState = 12;
        this.setFlowState(4);
    }

    /**
     * Full-screen message, state 14. A positive timeout closes it after that many milliseconds and
     * 0 waits for a key. flowState 4 holds the script, and closing sets 3, which either resumes it
     * or, with no lines left, falls back to 5.
     */
    public void showMessage(String text, int timeout) {
        messageTimeout = timeout;
        speechLines = wrapText(text, MenuCanvas.screenWidth - 40);
        noticeMenu = this.buildMessageMenu(speechLines);
        screenState = 14;
        this.setFlowState(4);
    }

    /**
     * Positions the lines at 17 pixels each, then centres the box; the menu is disabled, so it
     * only displays.
     */
    private ListMenu buildMessageMenu(String[] lines) {
        ListMenu menu = new ListMenu(null, lines, 8,
                (MenuCanvas.screenHeight - lines.length * 17) / 2, lines.length, 1, MenuCanvas.screenWidth - MenuCanvas.messageMargin);
        menu.centerVertically();
        menu.centerHorizontally();
        menu.enabled = false;
        return menu;
    }

    /**
     * Overlay message that keeps the current screen and the script running; updateLogic hides it
     * after duration milliseconds.
     */
    public void showTimedMessage(String text, int duration, byte alignment) {
        messageElapsed = 0;
        messageDuration = duration;
        messageLines = wrapText(text, MenuCanvas.screenWidth - 40);
        messageBox = this.buildMessageMenu(messageLines);
        messageBox.alignment = alignment;
        messageActive = true;
    }

    /**
     * walkActorId must name an existing actor with a non-zero stepSize. The actor is turned to
     * target unless it is the player.
     */
    public void startWalk(int target, int speed) {
        walkDirection = target;
        walkCounter = 0;
        int step = this.findActorById(walkActorId).stepSize;
        if (walkActorId != 0) {
            this.findActorById(walkActorId).direction = (byte) target;
        }

        // Moves speed tiles. Example: 16-pixel tiles, stepSize 4, speed 2 gives 8 steps
        // (walkSteps 7, counted 0 to 7).
        walkSteps = speed * (tileWidth / step) - 1;
        screenState = 36;
        this.setFlowState(4);
    }

    /**
     * Linear search over the first targetCount entries of targetList.
     */
    public boolean isInTargetList(int targetId) {
        for (int i = 0; i < targetCount; ++i) {
            if (targetId == targetList[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores a tile index; at most 10 targets fit in targetList.
     */
    public void addTarget(int col, int row) {
        targetList[targetCount] = row * mapWidth + col;
        ++targetCount;
    }

    /**
     * Returns to the title: drops the map, caches and HUD images, and marks currentMap so the next
     * game reopens its archive.
     */
    public void exitToTitle(int unused) {
        currentMap = " ";
        tileImage = null;
        mapItemNames = null;
        clearImageCache();
        mapData = null;
        mapCache = null;
        numberImage = null;
        brotherImage = null;
        moneyImage = null;
        yearImages = null;
        xImage = null;
        battleStartBanner = null;
        battleEndBanner = null;
        if (bgmPlayer != null) {
            bgmPlayer.release();
        }

        System.gc();
        this.showTitleScreen();
    }

    /**
     * No upper limit is applied to player.money.
     */
    public void addMoney(int amount, boolean showMessage) {
        player.money += amount;
        if (showMessage) {
            this.showMessage("得到：" + String.valueOf(amount) + "大洋", 800);
        }
    }

    /**
     * Adds an actor from fileName on tile (x, y) with the next id. flowState 4 during placement
     * keeps canPlaceActor from starting collision scripts, which need 5.
     */
    public void spawnActor(String fileName, int direction, int x, int y) {
        ++actorCounter;
        this.setFlowState(4);
        Unit unit = new Unit(fileName, actorCounter);
        unit.setDirection(direction);
        unit.positionX = x * tileWidth;
        unit.positionY = y * tileHeight;
        // when resuming a save, keep new actors off the restored hero position
        if (resumeFlag && (unit.containsWorldPoint(savedMapX + player.hitOffsetX, savedMapY + player.hitOffsetY)
                || unit.containsWorldPoint(savedMapX + player.hitOffsetX, savedMapY + player.hitOffsetY + player.hitHeight)
                || unit.containsWorldPoint(savedMapX + player.hitOffsetX + player.hitWidth, savedMapY + player.hitOffsetY + player.hitHeight)
                || unit.containsWorldPoint(savedMapX + player.hitOffsetX + player.hitWidth, savedMapY + player.hitOffsetY))) {
            // Fallbacks run only while still blocked: one tile down, then one up from the start,
            // then one right, then one left.
            unit.positionY += tileHeight;
            if (!this.canPlaceActor(unit)) {
                unit.positionY -= tileHeight * 2;
            }
            if (!this.canPlaceActor(unit)) {
                unit.positionX += tileWidth;
            }
            if (!this.canPlaceActor(unit)) {
                unit.positionX -= tileWidth * 2;
            }
        }

        actors.addElement(unit);
        this.setFlowState(3);
    }

    /**
     * distanceX is the horizontal and distanceY the vertical pixel distance, both moved step pixels
     * per frame (see updateAnimation).
     */
    public void startScroll(int distanceX, int distanceY, int step) {
        scrollDistanceX = distanceX;
        scrollDistanceY = distanceY;
        scrollStep = step;
        screenState = 15;
        this.startTimedEvent(50);
        this.setFlowState(4);
    }

    /**
     * Writes one tile byte, value 0 for none and negative to block, and forces a full map redraw.
     */
    public void setTile(int layer, int x, int y, int tileValue) {
        viewDirty = true;
        int tileIndex = y * mapWidth + x;
        mapData[tileIndex * 2 + layer + 4] = (byte) tileValue;
    }

    /**
     * Sets the item's name to null, which findIndexByCode skips, so the trigger stops firing until
     * the level is reloaded.
     */
    public void removeTileItem(int x, int y) {
        int itemIndex = this.findIndexByCode(y * mapWidth + x);
        if (itemIndex >= 0) {
            mapItemNames[itemIndex] = null;
        }
    }

    /**
     * Switches to a battle: clears the script, loads battle art and Effect frames, and fills
     * missionActors with the player (right side, facing left), the leader with id 999, minionCount
     * minions in two columns on the left, and up to 5 brothers from the start of the roster.
     */
    public void startMission(String leaderFile, String minionFile, int minionCount, String nextScript) {
        missionActive = true;
        battleBanner = 0;
        screenState = 45;
        repaintNow();
        this.clearEffects();
        this.nextScript = nextScript;
        // Winning needs minionCount + 1 kills, the minions plus the leader, since onActorKilled
        // ends the battle at -1.
        this.remainingEnemies = minionCount;
        this.clearScript();
        callMenu = new ListMenu(null, callMenuItems, 5, 15, 1, 3, 35 + layoutOffset);
        callMenu.centerHorizontally();
        if (backgroundImage == null) {
            backgroundImage = loadImage("/fbg.i");
        }

        if (blastFrames == null) {
            blastFrames = splitImageFrames(commonPak.createImage("/baozha.i"), 32, 32);
        }

        if (fireFrames == null) {
            fireFrames = splitImageFrames(commonPak.createImage("/fire.i"), 30, 45);
        }

        if (thunderImage == null) {
            thunderImage = commonPak.createImage("/lei.i");
        }

        Effect.imageBank[0] = loadAnimFrames(commonPak, "/m2.i", Effect.frameWidths[0], Effect.frameHeights[0], true);
        Effect.imageBank[1] = loadAnimFrames(commonPak, "/m6.i", Effect.frameWidths[1], Effect.frameHeights[1], false);
        callMenu.focus();
        missionActors.addElement(player);
        player.screenX = 100;
        player.screenY = 140;
        player.facing = 2;
        player.targetIndex = -1;
        Unit leader = new Unit(leaderFile, 999, 0);
        missionActors.addElement(leader);
        leader.team = 0;
        leader.screenX = 55;
        leader.screenY = 140;
        leader.facing = 4;
        leader.targetIndex = -1;

        for (int i = 0; i < minionCount; ++i) {
            Unit minion = new Unit(minionFile, i + 1, 0);
            if (i % 2 == 1) {
                minion.screenX = 35;
            } else {
                minion.screenX = 20;
            }

            minion.screenY = i * 8 + 115;
            minion.facing = 4;
            missionActors.addElement(minion);
        }

        byte brotherCount = (byte) rosterSize;
        if (rosterSize > 5) {
            brotherCount = 5;
        }

        for (int i = 0; i < brotherCount; ++i) {
            Unit brother = new Unit(brotherUnitFiles[roster[i]], i + 1, 1);
            if (i % 2 == 1) {
                brother.screenX = 120;
            } else {
                brother.screenX = 135;
            }

            brother.screenY = i * 8 + 115;
            brother.facing = 2;
            missionActors.addElement(brother);
        }

        spawnedCount = brotherCount;
        screenState = 19;
    }

    /**
     * The id must exist, because findActorIndex returns -1 otherwise and elementAt(-1) throws.
     */
    public void removeActor(int id) {
        targetActorId = -1;
        actors.removeElementAt(this.findActorIndex(id));
    }

    /**
     * Adds a brother of type brotherType to the roster. The caller keeps rosterSize below
     * rosterCapacity (300).
     */
    public void addBrother(int brotherType, int delay) {
        // Appends at rosterSize; the caller keeps it below rosterCapacity (300).
        roster[rosterSize] = (byte) brotherType;
        rosterTimes[rosterSize] = delay;
        rosterDelays[rosterSize] = delay;
        ++rosterSize;
    }

    /**
     * Sets the battle special move of the map actor last touched; targetActorId must name an
     * existing actor.
     */
    public void setActorAiType(int aiType) {
        this.findActorById(targetActorId).aiType = aiType;
    }

    /**
     * Same clamp as healPlayer.
     */
    public void healHero(int amount) {
        player.health += amount;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * Type 1 opens the item shop and type 2 the brother shop. For type 2, count limits the listed
     * brother types to the first count; 0 or a value above 5 lists all 5.
     */
    public void openShop(int type, int count) {
        if (type == 1) {
            shopMenu = new ListMenu(null, buyMenuItems, 85, 60, 2, 1, 90 + layoutOffset);
            shopMenu.centerVertically();
            shopMenu.centerHorizontally();
            screenState = 20;
        } else if (type == 2) {
            if (count > 0 && count <= brotherTypeNames.length) {
                brotherTypeCount = count;
            } else {
                brotherTypeCount = brotherTypeNames.length;
            }

            buyBrotherShop = new ListMenu(null, buyBrotherItems, 85, 60, 1, 1, 70 + layoutOffset);
            buyBrotherShop.centerHorizontally();
            buyBrotherShop.centerVertically();
            screenState = 33;
        }
    }

    /**
     * Turns a list position into the item type, 0 to 6, by parsing the stored string.
     */
    public int getItemIndex(int index) {
        return parseInt((String) itemList.elementAt(index));
    }

    public int getItemValue(int index) {
        return itemPrices[index];
    }

    /**
     * Adds item type index. Money is checked and charged only in state 21, the buy list, so script
     * gifts are free. The box holds 30 items.
     */
    public void addItem(int index, boolean showMessage) {
        int itemValue = this.getItemValue(index);

        if (itemList.size() >= 30) {
            this.showMessage("物品箱已满！", 500);
        } else if (player.money - itemValue < 0 && screenState == 21) {
            this.showTimedMessage("金钱不足！", 500, (byte) 0);
            buyItemMenu.focus();
        } else {
            itemList.addElement(String.valueOf(index));
            if (screenState == 21) {
                player.money -= itemValue;
            }
        }

        if (showMessage) {
            this.showMessage("得到：" + itemNames[index], 800);
        }
    }

    /**
     * Shows the loading screen with msg as its caption and restarts frameCounter, which times the
     * caption.
     */
    public void setMessage(String msg) {
        pendingMessage = msg;
        frameCounter = 0;
        screenState = 13;
        gameReady = false;
    }

    /**
     * Ends a load: applies a pending saved position and camera, redraws the map, and returns to
     * play in state 11.
     */
    public void resumeGame() {
        if (resumeFlag) {
            resumeFlag = false;
            scrollX = savedX;
            scrollY = savedY;
            player.positionX = savedMapX;
            player.positionY = savedMapY;
            player.offsetX = savedViewX;
            player.offsetY = savedViewY;
            player.direction = savedDirection;
            viewDirty = true;
            this.redrawViewport();
        }

        messageActive = false;
        screenState = 11;
        gameReady = true;
    }

    /**
     * Runs var.s to the end synchronously on the calling thread, declaring the script variables
     * before any save is read into them.
     */
    public void loadGameData() {
        loadingScript = true;
        statItems = new Vector();
        scriptLines = new Vector();
        loadScript(commonPak, "/var.s");
        flowState = 3;
        while (flowState != 5) {
            this.stepScript();
        }
        loadingScript = false;
    }

    private void addScriptLine(String scriptLine) {
        scriptLines.addElement(scriptLine);
    }

    /**
     * Stops the script and empties its lines; flowState 5 means stepScript does nothing until a
     * new script loads.
     */
    private void clearScript() {
        this.setFlowState(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    /**
     * Loads scriptPath as lines split at carriage returns, trimmed and without blanks, from
     * archive or from commonPak when archive lacks it. Lines start at index 0 and flowState
     * becomes 3, so the next tick runs the first line. Returns false for a blank path.
     */
    private boolean loadScript(ResourceArchive archive, String scriptPath) {
        scriptTotal = 0;
        if (archive.indexOf(scriptPath) < 0) {
            archive = commonPak;
        }

        flowState = 4;
        System.gc();
        if (scriptPath == null) {
            return false;
        }
        if (scriptPath.trim().length() <= 0) {
            return false;
        }
        lastScript = scriptPath;
        // A carriage return is appended so the last line ends like the others.
        String text = archive.getText(scriptPath) + '\r';
        int lineStart = 0;
        scriptIndex = 0;
        scriptLines.removeAllElements();

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    // progress is measured up to the first line that starts with '4' or 'I'
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptTotal == 0) {
                        scriptTotal = scriptLines.size();
                    }

                    scriptLines.addElement(line);
                }
            }
        }

        if (scriptTotal == 0) {
            scriptTotal = scriptLines.size();
        }

        System.gc();
        flowState = 3;
        return true;
    }

    /**
     * Returns the command character's code; the line must not be empty.
     */
    public final int firstChar(String scriptLine) {
        return scriptLine.charAt(0);
    }

    /**
     * Runs one script line; the result is always true.
     */
    public final boolean runScriptLine(String line) {
        // Lines ending in ':' are labels: they do nothing and serve only as jumpToLabel targets.
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        // Each executed line is printed with its numeric command code for tracing.
        System.out.println("CID:" + (int) line.charAt(0) + "[" + line + "]");
        currentLine = line;
        // The first character is the command and the rest a comma-separated argument list read by
        // getScriptArg. Case labels are character codes: 48 is '0', 58 ':' and 65 'A'.
        switch (this.firstChar(line)) {
            // '0' col,row: put the camera and player on a tile.
            case 48:
                this.scrollToTile(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2));
                break;
            // '1' speaker,text,position: speech box, at the top when position is 1, waiting for
            // keys.
            case 49:
                this.showSpeech(this.getScriptArg(line, 1), this.getScriptArg(line, 2), this.getScriptArgInt(line, 3));
                break;
            // '2': back to the title screen.
            case 50:
                this.exitToTitle(this.getScriptArgInt(line, 1));
                break;
            // '3' map,tileset: parse a map from the current archive.
            case 51:
                this.loadLevel(this.getScriptArg(line, 1), this.getScriptArg(line, 2));
                break;
            // '4' text,ms,dark: message. A negative ms becomes 1000 and 0 waits for a key; a third
            // argument of true draws it on black.
            case 52: {
                int timeout = this.getScriptArgInt(line, 2);
                speechFlag = this.isScriptArgTrue(line, 3);
                if (timeout < 0) {
                    timeout = 1000;
                }

                this.showMessage(this.getScriptArg(line, 1), timeout);
                break;
            }
            // '5' amount,show: add money, with an optional message.
            case 53:
                this.addMoney(this.getScriptArgInt(line, 1), this.isScriptArgTrue(line, 2));
                break;
            // '6' script: chain to another script, recording the current archive in levelPak for
            // saving. scriptIndex -1 becomes 0 after stepScript's increment, so the new script
            // starts at its first line.
            case 54:
                levelPak = lastLoadedMap;
                flowState = 5;
                this.loadScript(currentPak, this.getScriptArg(line, 1));
                scriptIndex = -1;
                break;
            // '7' name,value: declare a variable; declaring an existing name keeps its current
            // value.
            case 55: {
                String name = this.getScriptArg(line, 1);
                int value = this.getScriptArgInt(line, 2);
                if (this.findVariableIndex(name) == -1) {
                    Stat stat = new Stat();
                    stat.name = name;
                    stat.value = value;
                    statItems.addElement(stat);
                }
                break;
            }
            // '8' name,value,op: update a variable with *, +, - or /, or assign for any other or
            // missing operator; '8gold,5,+' turns 10 into 15. missionIndex is refreshed from
            // variable mi afterwards.
            case 56: {
                String name = this.getScriptArg(line, 1);
                int value = this.getScriptArgInt(line, 2);
                String operator = this.getScriptArg(line, 3);
                if (this.findVariableIndex(name) != -1) {
                    Stat stat = (Stat) statItems.elementAt(this.findVariableIndex(name));
                    if (operator != null) {
                        if (operator.trim().length() > 0) {
                            switch ((byte) operator.charAt(0)) {
                                case 42:
                                    stat.value *= value;
                                    break;
                                case 43:
                                    stat.value += value;
                                    break;
                                case 45:
                                    stat.value -= value;
                                    break;
                                case 47:
                                    stat.value /= value;
                                    break;
                                default:
                                    stat.value = value;
                                    break;
                            }
                        } else {
                            stat.value = value;
                        }
                    } else {
                        stat.value = value;
                    }
                }

                missionIndex = (byte) this.getVariable("mi");
                break;
            }
            // '9' cond,label: jumps when cond holds. With an empty label it works as a block:
            // false skips to the line 'a', and true jumps to a bare ':' line if one exists,
            // otherwise continues. With a label and a false condition it falls through.
            case 57:
                if (this.evaluateCondition(this.getScriptArg(line, 1))) {
                    this.jumpToLabel(this.getScriptArg(line, 2));
                    break;
                }
                if (this.getScriptArg(line, 2).length() > 0) {
                    break;
                }
                for (int i = scriptIndex; i < scriptLines.size()
                        && ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
                    ++scriptIndex;
                }
                break;
            // ':' label: unconditional jump.
            case 58:
                this.jumpToLabel(this.getScriptArg(line, 1));
                break;
            // ';': end the script at once.
            case 59:
                flowState = 5;
                scriptIndex = scriptLines.size();
                break;
            // '<' name,dir,x,y,rx,ry: spawn /name.r on tile (x, y). Positive ranges add a random
            // offset, negative or positive, because the remainder keeps the sign of nextInt: rx 3
            // gives -2 to 2.
            case 60: {
                String fileName = "/" + this.getScriptArg(line, 1) + ".r";
                int direction = this.getDirectionCode(this.getScriptArg(line, 2).toLowerCase());
                int x = this.getScriptArgInt(line, 3);
                int y = this.getScriptArgInt(line, 4);
                int rangeX = this.getScriptArgInt(line, 5);
                int rangeY = this.getScriptArgInt(line, 6);
                if (rangeX > 0 && rangeY > 0) {
                    this.spawnActor(fileName, direction, x + random.nextInt() % rangeX, y + random.nextInt() % rangeY);
                    break;
                }
                this.spawnActor(fileName, direction, x, y);
                break;
            }
            // '=' dx,dy,step: timed camera scroll; the distances should be multiples of step so
            // both reach zero.
            case 61:
                this.startScroll(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2), this.getScriptArgInt(line, 3));
                break;
            // '>' dir: turn the player; dir is l, r, u or d.
            case 62:
                player.setDirection(this.getDirectionCode(this.getScriptArg(line, 1).toLowerCase()));
                break;
            // '?' layer,x,y,value: change one map tile.
            case 63:
                this.setTile(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2), this.getScriptArgInt(line, 3), this.getScriptArgInt(line, 4));
                break;
            // '@' id: remove an actor by id.
            case 64:
                this.removeActor(this.getScriptArgInt(line, 1));
                break;
            // 'A' id,dir: turn an existing actor.
            case 65:
                this.findActorById(this.getScriptArgInt(line, 1)).direction = (byte) this.getDirectionCode(this.getScriptArg(line, 2).toLowerCase());
                break;
            case 66:
                // The actor must exist (see startWalk).
                walkActorId = this.getScriptArgInt(line, 1);
                this.startWalk(this.getDirectionCode(this.getScriptArg(line, 2).toLowerCase()), this.getScriptArgInt(line, 3));
                break;
            // 'C' id,flag: set an actor's animating flag, which stepActor and the map update loop
            // require before moving it.
            case 67:
                this.findActorById(this.getScriptArgInt(line, 1)).animating = this.isScriptArgTrue(line, 2);
                break;
            // 'D' leader,minion,count,next: start a battle; next is loaded when it is won.
            case 68:
                this.startMission(this.getScriptArg(line, 1), this.getScriptArg(line, 2), this.getScriptArgInt(line, 3), this.getScriptArg(line, 4));
                break;
            // 'E': remove the actor last touched.
            case 69:
                this.removeActiveActor();
                break;
            // 'F' dir,tiles: walk the player; the facing code becomes the reverse code that
            // handleActorMove uses.
            case 70:
                walkActorId = 0;
                this.startWalk(this.getFacingDirection(this.getDirectionCode(this.getScriptArg(line, 1).toLowerCase())), this.getScriptArgInt(line, 2));
                break;
            // 'G' type,count: open a shop.
            case 71:
                this.openShop(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2));
                break;
            // 'H' text: loading screen with a caption.
            case 72:
                this.setMessage(this.getScriptArg(line, 1));
                break;
            // 'I': end loading, applying a pending saved position, and drop the loading-bar icons.
            case 73:
                this.resumeGame();
                if (axeImages != null) {
                    axeImages = null;
                    System.gc();
                }
                break;
            // 'K' id,name: rename an actor; speech finds portraits by this name.
            case 75:
                this.findActorById(this.getScriptArgInt(line, 1)).name = this.getScriptArg(line, 2);
                break;
            // 'L' id,script: set the script an actor runs when touched.
            case 76:
                this.findActorById(this.getScriptArgInt(line, 1)).scriptFile = this.getScriptArg(line, 2).trim();
                break;
            // 'M' archive: switch the map archive.
            case 77:
                this.loadMap(this.getScriptArg(line, 1));
                break;
            // 'P' item,show: add an item, free outside the buy screen.
            case 80:
                this.addItem(this.getScriptArgInt(line, 1), this.isScriptArgTrue(line, 2));
                break;
            // 'Q' text,ms,align: overlay message that does not stop the script.
            case 81:
                this.showTimedMessage(this.getScriptArg(line, 1), this.getScriptArgInt(line, 2), (byte) this.getScriptArgInt(line, 3));
                break;
            // 'R' col,row: add a trigger tile that fires only when entered from outside the list.
            case 82:
                this.addTarget(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2));
                break;
            // 'S' x,y: disable the map item on that tile.
            case 83:
                this.removeTileItem(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2));
                break;
            // 'U': save the game.
            case 85:
                this.saveGame();
                break;
            // 'V': heal fully.
            case 86:
                this.healPlayer(player.maxHealth);
                break;
            // 'W' ms: blank message used as a pause, 1000 ms when not positive.
            case 87: {
                int timeout = this.getScriptArgInt(line, 1);
                if (timeout <= 0) {
                    timeout = 1000;
                }

                this.showMessage("", timeout);
                break;
            }
            // '[' name,n: random value from 0 to n-1 into an existing variable; n 3 gives 0, 1 or
            // 2.
            case 91: {
                String name = this.getScriptArg(line, 1);
                if (this.findVariableIndex(name) == -1) {
                    break;
                }
                ((Stat) statItems.elementAt(this.findVariableIndex(name))).value =
                        Math.abs(random.nextInt() % this.getScriptArgInt(line, 2));
                break;
            }
            // '^' level,exp,atk,def,hp,brothers: set player stats. The brother count sets both
            // rosterSize and spawnedCount, and roster entries not filled by addBrother keep their
            // stored type, 0 in a fresh array.
            case 94:
                player.level = this.getScriptArgInt(line, 1);
                player.experience = this.getScriptArgInt(line, 2);
                player.attack = this.getScriptArgInt(line, 3);
                player.defense = this.getScriptArgInt(line, 4);
                player.health = player.maxHealth = this.getScriptArgInt(line, 5);
                spawnedCount = rosterSize = this.getScriptArgInt(line, 6);
                break;
            // 'c' id,step: set an actor's step in pixels, which startWalk divides the tile width
            // by.
            case 99:
                this.findActorById(this.getScriptArgInt(line, 1)).stepSize = this.getScriptArgInt(line, 2);
                break;
            // 'g' name: remove the actor with that name, found by its id.
            case 103:
                this.removeActor(this.findActorIndexByName(this.getScriptArg(line, 1)));
                break;
            // 'h' type,delay: add a brother.
            case 104:
                this.addBrother(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2));
                break;
            // 'i' type: set the battle special move of the actor last touched.
            case 105:
                this.setActorAiType(this.getScriptArgInt(line, 1));
                break;
            // 'j' amount: heal, capped at the maximum.
            case 106:
                this.healHero(this.getScriptArgInt(line, 1));
                break;
            // 'k': set variable IMS to whether plot s is owned.
            case 107:
                this.checkPlotOwned();
                break;
            // 'l' flag: gain (true) or lose plot s.
            case 108:
                this.setPlotItem(this.getVariable("s"), this.isScriptArgTrue(line, 1));
                break;
            // 'm': yes or no fight question. flowState 4 holds the script until onMenuAction
            // stores the answer in SLX.
            case 109:
                confirmDialog.title = "是否战斗";
                confirmDialog.focus();
                screenState = 23;
                flowState = 4;
                break;
            // 'n' text: set the task shown from the status menu.
            case 110:
                currentTask = this.getScriptArg(line, 1);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Writes 1 to IMS when the plot code in variable s is held in any slot, else 0. IMS must have
     * been declared, because setVariable cannot create a variable.
     */
    public void checkPlotOwned() {
        int plotCode = this.getVariable("s");
        int owned = 0;

        for (int i = 0; i < plotSlots.length; ++i) {
            if (plotSlots[i] == plotCode) {
                owned = 1;
                break;
            }
        }

        this.findVariableIndex("IMS");
        if (owned != 0) {
            this.setVariable("IMS", 1);
            this.imsFlag = true;
        } else {
            this.setVariable("IMS", 0);
            this.imsFlag = false;
        }
    }

    /**
     * Finds the slot for plotCode; a code not in plotCodes falls back to slot 0. Losing clears the
     * slot and announces it by name.
     */
    public void setPlotItem(int plotCode, boolean gained) {
        int slot = 0;

        for (int i = 0; i < plotCodes.length; ++i) {
            if (plotCodes[i] == plotCode) {
                slot = i;
                break;
            }
        }

        // Each gain also adds 100 experience, one level and 30 maximum health, even if the plot was
        // already owned.
        if (gained) {
            plotSlots[slot] = plotCode;
            ++plotsOwned;
            player.experience += 100;
            player.level++;
            player.maxHealth += 30;
        } else {
            plotSlots[slot] = 0;
            this.showMessage("丢失地盘：" + plotNames[slot], 1500);
        }
    }

    /**
     * The variable must exist, because an unknown name gives index -1 and elementAt throws.
     */
    public void setVariable(String name, int value) {
        int index = this.findVariableIndex(name);
        ((Stat) statItems.elementAt(index)).value = value;
    }

    /**
     * Script letters to facing codes: l 2, r 4, u 3, and d or anything else 1.
     */
    public int getDirectionCode(String direction) {
        int code = 1;
        if (direction.compareTo("l") == 0) {
            code = 2;
        } else if (direction.compareTo("r") == 0) {
            code = 4;
        } else if (direction.compareTo("d") == 0) {
            code = 1;
        } else if (direction.compareTo("u") == 0) {
            code = 3;
        }

        return code;
    }

    /**
     * Swaps a facing code for its opposite (1 and 3, 2 and 4); unknown codes give 1.
     */
    public int getFacingDirection(int direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Evaluates "name op number" with op one of <, =, > or !. Operators are searched in that order
     * and the first found splits the text, so not-equal is written as "x!3". "gold>100" compares
     * variable gold with 100; unknown variables read 0, and text without an operator is false.
     */
    public final boolean evaluateCondition(String condition) {
        String[] operators = new String[]{"<", "=", ">", "!"};
        int operatorIndex = 0;
        int position = 0;

        for (int i = 0; i < operators.length; ++i) {
            position = condition.indexOf(operators[i]);
            if (position >= 0) {
                operatorIndex = i;
                break;
            }
        }

        if (position < 0) {
            return false;
        }
        int left = this.getVariable(condition.substring(0, position));
        int right = parseInt(condition.substring(position + 1, condition.length()));
        switch (operatorIndex) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * Case-insensitive search for the line "label:"; the first match wins, and an unknown label
     * leaves the position unchanged, so execution continues on the next line.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLines.size(); ++i) {
            String scriptLine = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (scriptLine.compareTo(label + ":") == 0) {
                scriptIndex = i;
                break;
            }
        }
    }

    /**
     * Case-insensitive name lookup; returns -1 when the variable is not declared.
     */
    public final int findVariableIndex(String name) {
        for (int i = 0; i < statItems.size(); ++i) {
            if (((Stat) statItems.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same lookup as findVariableIndex, but returns the value, or 0 for an unknown name.
     */
    public final int getVariable(String name) {
        for (int i = 0; i < statItems.size(); ++i) {
            Stat stat = (Stat) statItems.elementAt(i);
            if (stat.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return stat.value;
            }
        }

        return 0;
    }

    /**
     * Returns argument argIndex (1-based) after the command character, split on commas with a
     * comma appended so the last one ends cleanly. A missing argument past the end gives "", and a
     * line with no arguments gives null.
     */
    public final String getScriptArg(String line, int argIndex) {
        try {
            String arguments = new String(line.substring(1, line.length()).trim());
            if (arguments.length() <= 0) {
                return null;
            }
            return getSplitField(arguments + ",", argIndex, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only a case-insensitive "true" counts; a missing argument is false.
     */
    public final boolean isScriptArgTrue(String line, int argIndex) {
        try {
            return this.getScriptArg(line, argIndex).toLowerCase().compareTo("true") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Missing or non-numeric arguments read as 0.
     */
    public final int getScriptArgInt(String line, int argIndex) {
        if (this.getScriptArg(line, argIndex) != null) {
            try {
                return parseInt(this.getScriptArg(line, argIndex));
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs at most one line per call while flowState is 3. Running off the end sets flowState 5,
     * empties the lines and resets the progress total.
     */
    public final void stepScript() {
        if (flowState == 3) {
            if (scriptIndex < scriptLines.size()) {
                this.runScriptLine((String) scriptLines.elementAt(scriptIndex));
                ++scriptIndex;
            } else {
                flowState = 5;
                scriptLines.removeAllElements();
                scriptTotal = 0;
            }
        }
    }

    /**
     * Applies the player's attacks to every living enemy and spawns a death Effect and kill count
     * for each enemy brought to 0 or below. A melee hit does 20 when any of four points in front
     * of the player lies inside the enemy. The grenade hits every enemy for 200, and the line
     * weapons hit enemies up to 150 pixels ahead within 8 pixels vertically, or 15 for the fire
     * bottle.
     */
    public void checkHits() {
        try {
            for (int i = 1; i < missionActors.size() && i >= 0 && i < missionActors.size(); ++i) {
                Unit enemy = (Unit) missionActors.elementAt(i);
                if (enemy.health > 0 && enemy.team == 0) {
                    if (player.facing == 2) {
                        if (enemy.containsScreenPoint(player.screenX - 10, player.screenY + 10)
                                || enemy.containsScreenPoint(player.screenX - 5, player.screenY + 10)
                                || enemy.containsScreenPoint(player.screenX - 10, player.screenY + 15)
                                || enemy.containsScreenPoint(player.screenX, player.screenY + 10)) {
                            enemy.health -= 20;
                        }

                        if (grenadeActive) {
                            enemy.health -= 200;
                        }

                        if (gunShot && player.screenX - enemy.screenX < 150 && player.screenX - enemy.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 8) {
                            enemy.health -= 200;
                        }

                        if (dartShot && player.screenX - enemy.screenX < 150 && player.screenX - enemy.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 8) {
                            enemy.health -= 80;
                        }

                        if (axeThrown && player.screenX - enemy.screenX < 150 && player.screenX - enemy.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 8) {
                            enemy.health -= 80;
                        }

                        if (fireBottleActive && player.screenX - enemy.screenX < 150 && player.screenX - enemy.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 15) {
                            enemy.health -= 150;
                        }

                        if (enemy.health <= 0) {
                            enemy.slot = -1;
                            Effect effect = new Effect((byte) 0, enemy, this, enemy.screenX, enemy.screenY);
                            effects.addElement(effect);
                            this.onActorKilled();
                        }
                    } else {
                        if (enemy.containsScreenPoint(player.screenX + player.hitWidth, player.screenY + 10)
                                || enemy.containsScreenPoint(player.screenX + player.hitWidth + 5, player.screenY + 10)
                                || enemy.containsScreenPoint(player.screenX + player.hitWidth + 10, player.screenY + 15)
                                || enemy.containsScreenPoint(player.screenX + player.hitWidth + 10, player.screenY + 10)) {
                            enemy.health -= 20;
                        }

                        if (grenadeActive) {
                            enemy.health -= 200;
                        }

                        if (gunShot && enemy.screenX - player.screenX < 150 && enemy.screenX - player.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 8) {
                            enemy.health -= 200;
                        }

                        if (dartShot && enemy.screenX - player.screenX < 150 && enemy.screenX - player.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 8) {
                            enemy.health -= 80;
                        }

                        if (axeThrown && enemy.screenX - player.screenX < 150 && enemy.screenX - player.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 8) {
                            enemy.health -= 80;
                        }

                        if (fireBottleActive && enemy.screenX - player.screenX < 150 && enemy.screenX - player.screenX >= 0 && Math.abs(player.screenY - enemy.screenY) < 15) {
                            enemy.health -= 150;
                        }

                        if (enemy.health <= 0) {
                            enemy.slot = -1;
                            Effect effect = new Effect((byte) 0, enemy, this, 0, 0);
                            effects.addElement(effect);
                            this.onActorKilled();
                        }
                    }
                }
            }

            // Gun and dart are one-shot and cleared here; the other weapon flags are cleared by
            // their animations in paint.
            gunShot = false;
            dartShot = false;
        } catch (Exception e) {
        }
    }

    /**
     * Counts one kill; at -1 the battle is won, the map is restored and nextScript, when set, is
     * loaded from the common archive and run.
     */
    public void onActorKilled() {
        --remainingEnemies;
        if (remainingEnemies == -1) {
            ++missionKills;
            this.endMission();
            if (nextScript != null && nextScript.trim().length() > 0) {
                this.loadScript(commonPak, nextScript);
            }

            flowState = 3;
        }
    }

    /**
     * Tears down the battle like endMission, but without returning to the map, then offers the
     * revive purchase form with purchaseMode 1.
     */
    public void showReviveDialog() {
        missionActive = false;
        missionActors.removeAllElements();
        if (backgroundImage != null) {
            backgroundImage = null;
        }

        if (zrImage != null) {
            zrImage = null;
        }

        if (thunderImage != null) {
            thunderImage = null;
        }

        if (axeFrames != null) {
            axeFrames = null;
        }

        if (fireFrames != null) {
            fireFrames = null;
        }

        if (axe2Frames != null) {
            axe2Frames = null;
        }

        if (blastFrames != null) {
            blastFrames = null;
        }

        if (callMenu != null) {
            callMenu = null;
        }

        System.gc();
        Form form = new Form("购买复活:");
        form.append("您只需要发送短信支付" + SmsSender.price + "就可以直接复活并且生命全满！");
        form.addCommand(buyCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        purchaseMode = 1;
        Display.getDisplay(iApp.instance).setCurrent(form);
    }

    public void setFlowState(int state) {
        flowState = state;
    }

    /**
     * Draws tileset frame frame by clipping to one cell: frames run left to right in rows of
     * columns, so with 8 columns frame 10 is column 2, row 1. The clip is then reset to the full
     * screen.
     */
    public static void drawTile(Graphics graphics, Image image, int x, int y, int frame, int width, int height, int columns) {
        graphics.setColor(0);
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - frame % columns * width, y - frame / columns * height, 20);
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    }

    // shifts the cached background by one tile and redraws only the newly exposed row or column
    public void redrawViewport() {
        // A dirty view, after a new level, a tile change or a camera jump, is fully rebuilt
        // instead of shifted.
        if (viewDirty) {
            this.rebuildMapCache();
            viewDirty = false;
            return;
        }
        int startColumn = this.firstVisibleColumn();
        int startRow = this.firstVisibleRow();
        int columns = this.visibleColumns();
        int rows = this.visibleRows();
        // Work is needed only when the top-left tile changes; scrolling within a tile is covered
        // by drawMapLayer's pixel offset. Each branch shifts by exactly one tile, so callers that
        // jump further set viewDirty.
        if (viewColumn != startColumn || viewRow != startRow) {
            int row = startRow + rows - 1;
            int lastColumn = startColumn + columns - 1;
            Graphics cacheGraphics = mapCache.getGraphics();
            Graphics bufferGraphics = mapBuffer.getGraphics();
            int endRow = startRow + rows;
            int endColumn = startColumn + columns;
            // View moved right by a column: each cache row goes through the one-row buffer and
            // back one tile to the left, then the newly exposed last column is drawn.
            if (viewColumn < startColumn) {
                for (int r = this.mapVisibleRows; r >= 0; r--) {
                    drawImageIfPresent(bufferGraphics, mapCache, 0, -r * tileHeight);
                    drawImageIfPresent(cacheGraphics, mapBuffer, -tileWidth, r * tileHeight);
                }
                for (row = startRow; row < endRow; row++) {
                    this.drawMapTile(cacheGraphics, lastColumn, row, startColumn, startRow);
                }
                viewColumn = startColumn;
            } else if (viewColumn > startColumn) {
                for (int r = this.mapVisibleRows; r >= 0; r--) {
                    drawImageIfPresent(bufferGraphics, mapCache, 0, -r * tileHeight);
                    drawImageIfPresent(cacheGraphics, mapBuffer, tileWidth, r * tileHeight);
                }
                for (row = startRow; row < endRow; row++) {
                    this.drawMapTile(cacheGraphics, startColumn, row, startColumn, startRow);
                }
                viewColumn = startColumn;
            }
            // View moved down: rows move up by one, top first so each is read before it is
            // overwritten, and the bottom row is redrawn. The buffer is cleared before each copy.
            if (viewRow < startRow) {
                for (int r = 1; r <= this.mapVisibleRows; r++) {
                    bufferGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
                    drawImageIfPresent(bufferGraphics, mapCache, 0, -r * tileHeight);
                    drawImageIfPresent(cacheGraphics, mapBuffer, 0, (r - 1) * tileHeight);
                }
                for (int col = startColumn; col < endColumn; col++) {
                    this.drawMapTile(cacheGraphics, col, row, startColumn, startRow);
                }
                viewRow = startRow;
            } else if (viewRow > startRow) {
                for (int r = this.mapVisibleRows; r >= 0; r--) {
                    bufferGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
                    drawImageIfPresent(bufferGraphics, mapCache, 0, -r * tileHeight);
                    drawImageIfPresent(cacheGraphics, mapBuffer, 0, (r + 1) * tileHeight);
                }
                for (int col = startColumn; col < endColumn; col++) {
                    this.drawMapTile(cacheGraphics, col, startRow, startColumn, startRow);
                }
                viewRow = startRow;
            }
        }
    }

    /**
     * Draws one ground tile into the cache at its position relative to the cached top-left tile;
     * cells outside the map are left as they were.
     */
    public void drawMapTile(Graphics graphics, int col, int row, int startColumn, int startRow) {
        if (col < mapWidth && row < mapHeight && col >= 0 && row >= 0) {
            graphics.setColor(0);
            int x = (col - startColumn) * tileWidth;
            int y = (row - startRow) * tileHeight;
            graphics.fillRect(x, y, tileWidth, tileHeight);
            if (this.tileAt(col, row, 0) != 0) {
                drawTile(graphics, tileImage, x, y, this.tileAt(col, row, 0) - 1, tileWidth, tileHeight, tileImage.getWidth() / tileWidth);
            }
        }
    }

    /**
     * Clears the whole cache to black and draws every visible ground tile, then records the
     * top-left tile the cache now matches.
     */
    public void rebuildMapCache() {
        Graphics cacheGraphics = mapCache.getGraphics();
        cacheGraphics.setColor(0);
        cacheGraphics.fillRect(0, 0, mapCache.getWidth(), mapCache.getHeight());
        int startColumn = this.firstVisibleColumn();
        int startRow = this.firstVisibleRow();
        int columns = this.visibleColumns();
        int rows = this.visibleRows();
        int endRow = startRow + rows;
        int endColumn = startColumn + columns;
        for (int row = startRow; row < endRow; row++) {
            for (int col = startColumn; col < endColumn; col++) {
                this.drawMapTile(cacheGraphics, col, row, startColumn, startRow);
            }
        }
        viewColumn = startColumn;
        viewRow = startRow;
    }

    /**
     * Draws the cache so its first tile sits at its screen position: scrollX -40 with 16-pixel
     * tiles starts the cache at column 2 and draws it at x -8.
     */
    public void drawMapLayer(Graphics graphics) {
        int x = scrollX + Math.abs(scrollX) / tileWidth * tileWidth;
        int y = scrollY + Math.abs(scrollY) / tileHeight * tileHeight;
        drawImageIfPresent(graphics, mapCache, x, y);
    }

    /**
     * With withRotations the result holds four blocks of n frames each: the originals, then the
     * Sprite transforms TRANS_ROT270, TRANS_ROT180 and TRANS_ROT90. The frame at index i + k *
     * n is block k.
     */
    public static Image[] loadAnimFrames(ResourceArchive archive, String fileName, int frameWidth, int frameHeight, boolean withRotations) {
        Image[] frames = splitImageFrames(archive.createImage(fileName), frameWidth, frameHeight);
        if (withRotations) {
            int length = frames.length;
            Image[] allFrames = new Image[length * 4];
            for (int i = 0; i < length; i++) {
                allFrames[i] = frames[i];
                allFrames[i + length] = Image.createImage(frames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT270);
                allFrames[i + length * 2] = Image.createImage(frames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180);
                allFrames[i + length * 3] = Image.createImage(frames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT90);
            }
            frames = allFrames;
        }
        return frames;
    }

    /**
     * angle is 90, 180, 270 or 8192; any other value draws the image unchanged.
     */
    public static void drawRotated(Graphics graphics, Image image, int x, int y, int angle) {
        int transform = Sprite.TRANS_NONE;
        // 8192 mirrors. Other angles draw unchanged. A new image is created on every call.
        switch (angle) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            default:
                break;
        }
        graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform), x, y, 20);
    }

    /**
     * Runs whenever the canvas stops being shown, including when a purchase form replaces it, so
     * the game pauses and returning lands on the pause screen unless commandAction sets another
     * state.
     */
    protected void hideNotify() {
        if (screenState != 52) {
            // The real state is kept only when not already paused, so a second hide cannot store
            // 52 as the state to return to.
            returnState = screenState;
        }
        keyRepeatHeld = false;
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        screenState = 52;
        if (bgmPlayer != null) {
            bgmPlayer.release();
        }
        this.repaint();
        repaintNow();
    }

    /**
     * Nothing resumes automatically; the player leaves the pause screen with key -7.
     */
    public void showNotify() {
    }

    /**
     * Restores the state saved by hideNotify and restarts the music when sound is on.
     */
    public void resumeFromPause() {
        screenState = returnState;
        if (soundEnabled == 1 && bgmPlayer != null) {
            bgmPlayer.play(true);
        }
        repaint();
    }

    /**
     * Handles both purchase forms. The first buy press only sets purchaseStage and the second
     * sends the SMS. Coins add 5000 money on success. Revive ends the battle and refills health on
     * success, while a failed send or back goes to the ending screen. Back on the coin form just
     * returns to the game.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == buyCommand) {
            if (purchaseStage > 0) {
                if (purchaseMode == 0) {
                    if (SmsSender.sendWithPostfix(0)) {
                        player.money += 5000;
                        Display.getDisplay(iApp.instance).setCurrent(this);
                        this.showMessage("得到：5000大洋", 1000);
                    } else {
                        Display.getDisplay(iApp.instance).setCurrent(this);
                        showMessage("短信发送失败！", 1000);
                    }
                } else if (purchaseMode == 1) {
                    if (SmsSender.sendWithPostfix(0)) {
                        this.endMission();
                        player.health = player.maxHealth;
                        Display.getDisplay(iApp.instance).setCurrent(this);
                        this.showMessage("复活成功！", 1000);
                    } else {
                        if (currentPak != null) {
                            currentPak = null;
                        }
                        endImage = loadImage("/end.i");
                        currentMap = " ";
                        screenState = 10;
                        Display.getDisplay(iApp.instance).setCurrent(this);
                    }
                }
            } else {
                purchaseStage = 1;
            }
        } else if (c == backCommand) {
            if (purchaseMode == 0) {
                Display.getDisplay(iApp.instance).setCurrent(this);
            } else if (purchaseMode == 1) {
                if (currentPak != null) {
                    currentPak = null;
                }
                endImage = loadImage("/end.i");
                currentMap = " ";
                screenState = 10;
                Display.getDisplay(iApp.instance).setCurrent(this);
            }
        }
    }
}
