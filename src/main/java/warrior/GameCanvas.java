/*
 * Runs a full-screen 176x208 game as one canvas whose paint method dispatches on the static state
 * byte to one screen routine per state, and each routine both draws and reads the key bitmask that
 * keyPressed fills. A worker thread in run repaints at most once per 75 ms and, while state is 10,
 * plays a blocking stripe transition that ends by installing pendingState, so most screen changes
 * go through gotoState. Startup runs from the splash (which reads the d.bin tables and the logo)
 * to the loading screen (stage images, Hero, TileMap) to the main menu; state 15 later loads a
 * level map and an actor script before the tutorial or stage intro. Drawing helpers share the
 * static graphics and directGraphics captured at the start of each paint, and cut sprites from
 * sheets using offset tables read from d.bin or declared inline. Four flags are saved in a
 * five-byte record of the record store named war.
 */
package warrior;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 *  
 * @ClassName:  GameCanvas   
 * @Description: 〖游戏主画面〗
 */ 
public class GameCanvas extends FullCanvas implements Runnable {
    
    /**
     * Shared by the transition code: drawTransitionFrame picks a stripe style from it, and
     * shakeTransition and drawStripes use it to jitter every line.
     */
    public static Random random = new Random();
    TileMap level;
    Hero hero;
    /**
     * One Fighter per script row, built by loadScript; updateGame loops over mapGrid.length to
     * index it, so the two arrays must stay the same length. Slot 0 also drives tickEntities and
     * the player-state helpers.
     */
    static Fighter[] actors;
    InputStream input = null;
    public static Image[] menuFrames;
    public static Image logo;
    public static Image iconImage;
    public static Image cursorImage;
    public static Image bigNumber;
    public static Image[] imagesB;
    public static Image[] imagesA;
    public static Image[] slideFrames;
    public static Image[] animFrames;
    /**
     * Filled from n0.png to n15.png by the constructor; drawActorSprite picks a sheet through
     * spriteTable column 7, and drawItemIcon cuts index 12 into 17x17 cells.
     */
    public static Image[] spriteSheets = new Image[16];
    public static Image[] cornerFrames = new Image[2];
    public static Image stateImage;
    public static Image effectSheet;
    public static Image buttonImage;
    public static Image[] spareFrames = new Image[4];
    public static Image spareImage;
    public static Image fireImage;
    public static int lastKey;
    /**
     * Replaced at the start of every paint; every static draw helper writes through this and
     * directGraphics, so they only work while a paint call is running.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Font font;
    public static short lineHeight;
    /**
     * Rows of the current level script, one per actor; createActor reads columns 0 to 4, so a
     * script needs at least five columns.
     */
    public static short[][] mapGrid;
    public static byte tutorialRedraw = 1;  // 教程画面是否需要重绘 (1=需要, 0=已绘制)
    public static byte introDone = 0;
    public static int keyState;            // 按键状态位掩码
    /**
     * -1 makes run() destroy the app, 10 is the transition state set by gotoState, and other
     * values select a screen in paint.
     */
    public static byte state;              // 当前游戏状态
    public static byte pendingState;       // 下一个待切换的游戏状态
    public byte frame;                           // 动画帧计数
    public int dotCount;                       // 加载动画点数 (0~5)
    public boolean paused;                       // 游戏是否已暂停
    public long frameStartTime;                 // 帧开始时间戳 (用于控制帧率)
    public static byte[] flagDefaults = {1, 1, 1, 1};
    public static byte stage;              // 当前场景编号
    /**
     * Selects lv<levelNumber>.res, script<levelNumber>.src and the stageNames entry, so it must
     * stay within 0 to 5 for the stage intro.
     */
    public static int levelNumber;         // 关卡标识号
    public static boolean ready;
    public byte transitionState = 0;       // 转场动画当前状态
    public byte transitionReady = 1;       // 转场是否已准备就绪 (1=就绪)
    public byte stripeType;                      // 转场条纹类型 (0-3)
    public byte introWait;                       // 过场画面等待帧计数
    
    
    public GameCanvas() {
        
        // All images load inside one try, so the first missing resource leaves this block and
        // every later image in it stays null, with no report.
        try {
            pauseImage = Image.createImage("/pause.png");
            
            spriteSheets[0] = Image.createImage("/n0.png");
            spriteSheets[1] = Image.createImage("/n1.png");
            spriteSheets[2] = Image.createImage("/n2.png");
            spriteSheets[3] = Image.createImage("/n3.png");
            spriteSheets[4] = Image.createImage("/n4.png");
            spriteSheets[5] = Image.createImage("/n5.png");
            spriteSheets[6] = Image.createImage("/n6.png");
            spriteSheets[7] = Image.createImage("/n7.png");
            
            spriteSheets[8] = Image.createImage("/n8.png");
            spriteSheets[9] = Image.createImage("/n9.png");
            spriteSheets[10] = Image.createImage("/n10.png");
            spriteSheets[11] = Image.createImage("/n11.png");
            spriteSheets[12] = Image.createImage("/n12.png");
            spriteSheets[13] = Image.createImage("/n13.png");
            spriteSheets[14] = Image.createImage("/n14.png");
            spriteSheets[15] = Image.createImage("/n15.png");

            bigNumber = Image.createImage("/n16.png");
            
            cornerFrames[0] = Image.createImage("/m0.png");
            cornerFrames[1] = Image.createImage("/m1.png");
            
            stateImage = Image.createImage("/state.png");
            buttonImage = Image.createImage("/botton.png");
            cursorImage = Image.createImage("/cursor.png");
            fireImage = Image.createImage("/fire.png");
            effectSheet = Image.createImage("/effect.png");
  
        } catch (Exception ex) {

        }
        
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = (short) font.getHeight();
        // State 1 is the splash screen, the first step of the chain splash, loading, main menu.
        state = 1;
        // One offset per screen row (208 rows), refilled by shakeTransition for each transition.
        shakeOffsets = new int[208];

    }
    
    public static boolean loadScript(String filename) {
        // Script format read through DataInputStream: one signed byte row count, one byte column
        // count, then rows*cols big-endian shorts in row order. A row count above 127 reads as
        // negative and the allocation throws, which like any read failure returns false.
        try {
            DataInputStream stream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            byte rows = stream.readByte();
            byte cols = stream.readByte();

            // The old grid is released before System.gc so its memory can be reclaimed before the
            // new grid is allocated.
            if (mapGrid != null) {
                mapGrid = null;
            }

            System.gc();
            mapGrid = new short[rows][cols];
            actors = new Fighter[rows];
            spriteCount = rows;
            
            for(int r = 0; r < rows; r++) {
            	for(int c = 0; c < cols; c++) {
            		mapGrid[r][c] = stream.readShort();
            	}
            }
           
            // Actors are built only after the whole grid is read, because createActor indexes
            // mapGrid rows directly.
            for(int i = 0; i < rows; i++) {
            	actors[i] = createActor(i);
            }

            stream.close();
            System.gc();
            
            return true;
        } catch (Exception err) {
            return false;
        }
    }
    
    /**
     * Column order is x, y, kind, health, slot. Returns null when construction or reset throws.
     */
    public static Fighter createActor(int index) {
    	short x = mapGrid[index][0];
        short y = mapGrid[index][1];
        short kind = mapGrid[index][2];
        short health = mapGrid[index][3];
        short slot = mapGrid[index][4];
        
		try {
			Fighter fighter = new Fighter();
			// reset takes the fields in the order health, slot, kind, x, y, which differs from the
			// column order.
			fighter.reset(health, slot, kind, x, y);
			return fighter;
		} catch (Exception ex) {
			return null;
		}
    }
    
    // ======== 声音系统桩方法 ========

    public void playMusic(int index) {}

    public void loadMusic(String musicName) {}

    // ======== 存档 ========

    public void saveRecord() {
        // The war store is opened without creating it, so it must already exist (loadRecord opens
        // it with create set); otherwise the exception is only printed and nothing is saved.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("war", false);
            
            // Only the four flags are copied; the fifth byte is written as saveData[4] holds it,
            // zero from the allocation unless something else sets it.
            saveData[0] = saveFlags[0];
            saveData[1] = saveFlags[1];
            saveData[2] = saveFlags[2];
            saveData[3] = saveFlags[3];
            // Record 1 is the only record this method uses: it is overwritten when any record
            // exists and added only when the store is empty.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveData, 0, 5);
            } else {
                recordStore.addRecord(saveData, 0, 5);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("war", true);

            // Flags are taken only when record 1 returns exactly five bytes; a shorter record, or
            // a longer one that overflows saveData and throws, leaves saveFlags at their current
            // values.
            if (recordStore.getNumRecords() > 0 && recordStore.getRecord(1, saveData, 0) == 5) {
                saveFlags[0] = saveData[0];
                saveFlags[1] = saveData[1];
                saveFlags[2] = saveData[2];
                saveFlags[3] = saveData[3];
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public void runExitCountdown() {

        // Paint 0 blanks the screen; frame then counts paints, and on the paint where it exceeds
        // 15 (the 17th) state becomes -1, which run() sees on its next loop. At 75 ms a frame that
        // is about 1.2 s.
        if (frame==0){
        	
            fillScreen(0);
            
            
            graphics.setColor(0xffffff);
            graphics.setFont(font);
        } else if (frame > 15) {
            state = -1;
            return;
        }
     
        frame++;
    }
    
    
	protected void paint(Graphics g) {
        // Both graphics handles are refreshed from this paint's Graphics before any screen routine
        // runs.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        
        // Screen routines draw and act on keyState, so input is handled at paint rate; states
        // without a case, such as 13 and 16, paint nothing.
        switch (state) {
            case 0:  // 载入画面
                drawLoading(g);
                break;
            case 1:  // 启动画面
                drawSplash();
                break;
            case 2:  // 显示菜单画面
                drawMainMenu();
                break;
            // State 3 falls through to 5, so both run the exit countdown.
            case 3:  // 退出前黑屏
            	 
            case 5:
                runExitCountdown();
                break;               
            case 4: // 游戏运行状态
            	
                updateGame();
                break;  
                
            case 6: //开场剧情画面
            	drawStory();
                break;
                
            case 7: //道具说明画面
            	drawItemScreen();
                break;
                
            case 8: //说明画面
            {
            	
            	 // Help text: 13 lines per page from x 10, with the page arrows at x 166; the
            	 // right soft key returns to the menu inside drawText.
            	 drawText(helpLines, 10, 0, 176, 208, 0xffffff, true, 13, 166); 
            	
            	 graphics.setClip(0, 194, 176, 13);
                 graphics.drawImage(buttonImage, 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
                
            	break;
            }
            case 9: //版本信息
            {
            	 // flag false turns paging off, so all credit lines are drawn at once.
            	 drawText(creditLines, 10, 0, 176, 208, 0xffffff, false, creditLines.length, 0);
                 graphics.setClip(0, 194, 176, 13);
                 graphics.drawImage(buttonImage, 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
            	break;
            }
            case 10:         
            	drawTransitionFrame();
            	break;
            	
            case 11: //显示关卡介绍
            	drawStageIntro();
            	break;
            	
            case 12:
            	drawTutorial(g);
            	break;
            	
            case 14: //声音设置
            	drawOptions();
            	break;
            	
            case 15: //载入关卡
            	loadLevel(g);
            	break;
            	
            case 17: //游戏画面
            	drawGameOver();
            	break;
            	
            case 18:
            	// State 18 blacks the screen and falls through to the ending text, which state 19
            	// draws without clearing first.
            	fillScreen(0);
            case 19:
            	drawEnding();
            	break;
            	
            case 20:
            	drawPauseMenu();
            	break;
        }
    }
    
    public void drawFrame(int x, int y, int w, int h){
        
        // Draws a dark outline and a light one inset by 2 px, then four corner pieces cut from
        // stateImage, mirrored or rotated per corner through DirectGraphics. Each corner uses its
        // own clip, and the clip is reset to the full screen at the end, which callers such as
        // drawPauseMenu rely on when they draw text right after.
        int x2 = x+w;
        int y2 = y+h;
     
        graphics.setColor(0x222222);

        graphics.drawLine(x, y, x2, y);
        graphics.drawLine(x, y2, x2, y2);
        graphics.drawLine(x, y, x, y2);
        graphics.drawLine(x2, y, x2, y2);

        graphics.setColor(0xf8f0b8);
        graphics.drawLine(x+2, y+2, x2-2, y+2);
        graphics.drawLine(x+2, y2-2, x2-2, y2-2);
        graphics.drawLine(x+2, y+2, x+2, y2-2);
        graphics.drawLine(x2-2, y+2, x2-2, y2-2);

        graphics.setClip(x-1, y, 14, 13);
        graphics.drawImage(stateImage, x-73, y-18, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x2-13, y, 14, 13);
        directGraphics.drawImage(stateImage, x2-30, y-18, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        graphics.setClip(x-1, y2-12, 14, 13);
        directGraphics.drawImage(stateImage, x-73, y2-66, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        graphics.setClip(x2-12, y2-12, 14, 13);
        directGraphics.drawImage(stateImage, x2-30, y2-66, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
        graphics.setClip(0, 0, 176, 208);
    }
    
    //道具说明画面
    public void drawItemScreen(){
    	
    	// The same panel layout is rebuilt every paint: two frames, the hero sprite from
    	// spriteSheets[5] mirrored at the top right, the item details, and a cursor in the
    	// bottom-right corner.
    	fillScreen(0);
    	drawFrame(18, 25, 149, 56);
    	drawFrame(10, 98, 150, 87);
    	graphics.setClip(134, 2, 24, 24);
    	directGraphics.drawImage(spriteSheets[5], 134, 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      
    	graphics.setClip(0, 0, 176, 208);
    	drawItemDetails();
    	graphics.setClip(167, 201, 9, 7);
        graphics.drawImage(cursorImage, 167, 201, Graphics.TOP | Graphics.LEFT);
    	
    	if ((keyState & 65536) != 0) { //右软键
            
            gotoState((byte)4);
                
            // keyState is cleared after each action so the same press is not handled again on the
            // next paint.
            keyState &= 0;
        }
        // 4112 is the left arrow (4096) plus the 4 key (16) and 8256 is right (8192) plus 6 (64).
        // menuIndex is clamped to 0..2 and is the same static field the pause menu uses, so the
        // selection carries over between the two screens.
        if ((keyState & 4112) != 0) { //左
            
            if(menuIndex > 0){
            	menuIndex--;
            }
            else {
            	menuIndex = 0;
            }
            keyState &= 0;
                
            return;
        } else if ((keyState & 8256) != 0) { //右
            
            if(menuIndex < 2){
            	menuIndex++;
            }
            else{
                menuIndex = 2;
            }
            keyState &= 0;
                
            return;
        }
    	
    }
    
    /**
     * Draws a 17x17 cell of spriteSheets[12] at (x,y). offX and offY pick the cell within that
     * image.
     */
    public void drawItemIcon(int offX, int offY, int x, int y){
    	
    	graphics.setClip(x, y, 17, 17);
        graphics.drawImage(spriteSheets[12], x-offX, y-offY, Graphics.TOP | Graphics.LEFT);
    	
    }
    
    /**
     * Left edge of the item cursor row: the cursor for item n sits at 36 + 32n, 4 px right of its
     * icon at 32 + 32n.
     */
    int menuX = 36;
    /**
     * Three lines per item, read as entries menuIndex*3 to menuIndex*3 + 2 by drawItemDetails.
     */
    String[] skillNames = {" 法之落岩 ",
    					   "落岩降临:  3键使用",
    					   "最大携带数量:  2",
    					   " 鸽之血心 ",
    					   "体力恢复:  #键使用",
    					   "最大携带数量:  3",
    					   " 镰之恶魔 ",
    					   "召唤恶魔:  9键使用",
    					   "最大携带数量:  1"};
    
   
    /**
     * Shared by the item screen and the pause menu, each of which clamps it to 0..2.
     */
    static int menuIndex;
    int pageIndex;
    int rowIndex;
    
    public void drawItemDetails(){
    	
    	graphics.setFont(font);
    	graphics.setClip(menuX+menuIndex*32, 40, 9, 7); 
    	graphics.drawImage(cursorImage, menuX+menuIndex*32, 40, Graphics.TOP | Graphics.LEFT);
    	drawItemIcon(0, 0, 32, 55);
    	drawItemIcon(0, 17, 64, 55);
    	drawItemIcon(0, 34, 96, 55);
    	
    	// For the selected item, draws its large icon, three text lines and one icon per carried
    	// unit, 20 px apart from x 80; for example Hero.heartCount 3 puts icons at 80, 100 and
    	// 120. A count of zero draws none.
    	switch(menuIndex){
    	
    		case 0:
        		drawItemIcon(0, 0, 27, 108);
        		graphics.setClip(0, 0, 176, 208);
        		graphics.drawString(skillNames[0], 46, 110, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString(skillNames[1], 27, 130, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString(skillNames[2], 27, 145, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString("当前数量:", 27, 165, Graphics.TOP | Graphics.LEFT);
        		
        		for(int i = 0; i < Hero.rockFallCount; i++){
        			drawItemIcon(0, 0, 80+i*20, 161);
        		}
        		break;
        		
    		case 1:
        		drawItemIcon(0, 17, 27, 108);
        		graphics.setClip(0, 0, 176, 208);
        		graphics.drawString(skillNames[3], 46, 110, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString(skillNames[4], 27, 130, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString(skillNames[5], 27, 145, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString("当前数量:", 27, 165, Graphics.TOP | Graphics.LEFT);
        		
        		for(int i = 0; i < Hero.heartCount; i++){
        			drawItemIcon(0, 17, 80+i*20, 161);
        		}
        		break;
        		
    		case 2:
        		drawItemIcon(0, 34, 27, 108);
        		graphics.setClip(0, 0, 176, 208);
        		graphics.drawString(skillNames[6], 46, 110, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString(skillNames[7], 27, 130, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString(skillNames[8], 27, 145, Graphics.TOP | Graphics.LEFT);
        		graphics.drawString("当前数量:", 27, 165, Graphics.TOP | Graphics.LEFT);
        		
        		for(int i = 0; i < Hero.demonCount; i++){
        			drawItemIcon(0, 34, 80+i*20, 161);
        		}
        		break;
    	}
    	
       	
    }
    
    public String[] storyLines = {"这里的怪物已经被魔龙控制住",
                           "我要尽快赶到灵柩那里,不然",
                           "魔龙得到力量后一切都晚了!"};
    
    public String[] dragonStoryLines = {"魔龙,终于让我找到你藏身的",
    						"地方,你的阴谋将要被粉碎!",
    						"注意:只有魔龙变黄攻击才有效."};
    
    public byte actionFlag = 0;
    public byte tempState = 0;
    public int timeLeft = 0;
    public int lastTick = 0;
    public short rowCount = 1;
    public short colCount = 1;
    /**
     * When set, the next level load goes straight to the tutorial (state 12) and clears this flag.
     */
    public static boolean pendingLevelLoad;
    
    /**
     * Set for stage 3 by the stage intro, which then routes to the story screen instead of play
     * and clears it.
     */
    public static boolean storyPending = false;
    
    public void drawStory(){
    
    	// The stage background, tiles and bottom bar are repainted under the text panel every
    	// paint; the right soft key goes to play through a transition.
    	fillScreen(0);
    	drawAnimations(stage);
        level.drawTiles();
        drawBottomBar();
    	drawPanel();
    	graphics.setClip(0, 194, 176, 13);
        // buttonImage is shown only through the 13 px bottom clip, so the different y anchors used
        // with it (207, 220, 233, 246) each select a different 13 px strip of the same image.
        graphics.drawImage(buttonImage, 174, 220, Graphics.BOTTOM | Graphics.RIGHT);
        
        graphics.setFont(font);
    	
    	graphics.setClip(2, 69, 176, 60);
        
        for(int i = 0; i < 3; i++){
        	
        	// Stage 3 shows dragonStoryLines instead of storyLines. Both arrays need at least three
        	// entries for this loop.
        	if(stage == 3){
        		graphics.drawString(dragonStoryLines[i], 8, 69 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        	}else
        	{
        		graphics.drawString(storyLines[i], 8, 69 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        	}
        }
        
        if ((keyState & 65536) != 0) { //右软键
            
        	gotoState((byte)4);
            
            
            return;
        }
    }
    
    
    public static void resetState() {
        // saveState is only allocated in loadGameAssets, so this must run after loading or it
        // throws NullPointerException.
        saveState[0] = 0;
        saveState[1] = 0;
        saveState[2] = 0;
        saveState[3] = 0;
        saveState[4] = 0;
        saveState[5] = 0;
        lastKey = 0;
       
        checkpoint = 0;
        introDone = 0;
    }
   
    public static void drawImageAt(Image image, int x, int y, int transform) {
        // Transform 0 goes through plain Graphics; any other value is handed to DirectGraphics,
        // such as FLIP_VERTICAL for the upward page arrow in drawText.
        if (transform == 0) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
        	
            directGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
        }
    }
    
    /**  
	 * void 通关画面
	 */ 
    public void drawEnding(){
    	
    	// Paging is off; in state 18 drawText also sends the right soft key back to the main menu.
    	drawText(victoryLines, 4, 4, 176, 208, 0xffffff, false, victoryLines.length, 0);
    	graphics.drawImage(cursorImage, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    //载入关卡
    public void loadLevel(Graphics g){
    	
    	// Two paints: the first only shows the loading text and sets frame to 1, so the message is
    	// on screen before the second paint blocks on the map load, the hero reset and the actor
    	// script.
    	if (frame == 0) {
            g.setFont(font);
           
            fillScreen(0);
            
            g.setColor(0xffffff);
            g.drawString("装载中......", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
            
            frame++;
        } else{
        	level.loadMap("/level/lv" + levelNumber + ".res");
    		hero.resetGame();
    		loadScript("/script/script" + levelNumber + ".src");
    		
    		// frame is shared by several screens and is reset here so the next one starts from 0.
    		frame = 0;
    		
    		if(pendingLevelLoad){
    			
    			// The tutorial is entered by setting state directly, without the stripe transition
    			// used for the stage intro.
    			state = 12; //跳转到游戏教程界面
    			pendingLevelLoad = false;
    			return;
    		}
    		else {
    			gotoState((byte)11); //跳转到关卡介绍画面   
    		}		
            
        }
    }
    
    public void run() {
        
        // The loop runs until state is -1, set by the exit countdown, the main menu or the pause
        // menu, then calls destroyApp(true) and ends the thread.
        while(true) {
            if (state == -1) {
                playMusic(2);
                Warriors.instance.destroyApp(true);
                break;
            }
            
            
           
            // While hidden (hideNotify) the loop only yields and does no painting.
            if (paused) {
            	Thread.yield();
            }
            else {
                frameStartTime = System.currentTimeMillis();  
                
                // In state 10 this runs the whole transition synchronously, with ten repaints of
                // its own, before the regular repaint below.
                checkTransition();

                
                //调用刷新屏幕函数
                this.repaint();

                this.serviceRepaints();
                // frameStartTime was taken before the transition and the paint, so the 75 ms
                // budget includes them; a frame slower than that goes on at once.
                waitFrame(75);
            }
        }
    }
    
    public void sleep(long millis) {
        try {
        	// Interruption and other exceptions are ignored, so the sleep may end early.
        	Thread.sleep(millis); //线程睡眠
        } catch (Exception err) { }
    }
    
    //游戏刷新时间间隔
    public void waitFrame(long millis) {
    	//当前游戏时间 - 上次刷新时间 < 等待时间 (重复等待)
        while(System.currentTimeMillis() - frameStartTime < millis) {
        	
        	//让给其它资源进行操作
        	//如果没有其它资源等待，则马上返回此线程继续执行
            Thread.yield();
        }
    }
    
    public void drawLoading(Graphics panel) {
        panel.setFont(font);
        
        // frame 0 drops the logo and collects garbage before the large load; frame 1 runs
        // loadGameAssets inside this paint, which ends by setting state 2, so the loading screen
        // lasts two paints.
        if (frame == 0) {
            logo = null;
            System.gc();
            
            frame++;
        } else if (frame == 1) {
            frame++;
            
            loadGameAssets();
        }
        
        fillScreen(0);
        panel.setColor(0xffffff);
        String s = "";
        int i = 0;
        
        // dotCount + 1 dots are drawn: one at 0, six at 5.
        for (i = 0; i <= dotCount; i++) {
            s += ".";
        }

        panel.drawString("装载中" + s, 116, 192, Graphics.TOP | Graphics.LEFT);
    }
    
  //载入资源
    
    
    public void loadGameAssets() {
    	// Loads the stage backgrounds, then steps dotCount from 1 to 5 with a repaint and
    	// serviceRepaints after each step so the dots advance, allocating saveState and creating
    	// the Hero and TileMap along the way.
    	loadSlideImages();	
    	
    	dotCount = 1; 
        repaint();
        serviceRepaints();
    	
        dotCount = 2;
        repaint();
        serviceRepaints();
        
        dotCount = 3;
        
        repaint();
        serviceRepaints();
        
        saveState = new byte[6];
        
        dotCount = 4;
        repaint();
        serviceRepaints();
        
        hero = new Hero();
        level = new TileMap();
       
        frame = 0;  
        
        dotCount = 5;
        
        repaint();
        serviceRepaints();
        
        loadMusic("/stage" + stage + ".mid");
       
        playMusic(1);
       
        // The main menu is entered directly, without the stripe transition.
        state = 2;
    }
    
    public void drawBottomBar(){
    	
        // The 16 px bar is built from two 88 px halves of stateImage, the right half mirrored.
        graphics.setClip(0, 192, 88, 16);
        graphics.drawImage(stateImage, 0, 123, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(88, 192, 88, 16);
        directGraphics.drawImage(stateImage, 72, 123, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }
    
    /**
     * @Fields pauseImage : 游戏暂停画面图片 (pause.png)
     */
    Image pauseImage;
    /**
     * 0 means the pause screen must be drawn; drawPauseMenu sets it to 1 after drawing and back to
     * 0 on any key, and hideNotify also resets it, so the menu is redrawn once per change instead
     * of every paint.
     */
    static byte pauseState;
    public void drawPauseMenu() {
    	
    	if( pauseState == 0){
    	
	    	fillScreen(0);
	    	drawAnimations(stage);
	    	level.drawTiles();
	    	drawBottomBar();   //底制背景
	    	
	    	graphics.setClip(0, 0, 176, 208);
	    	graphics.drawImage(pauseImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    	graphics.setFont(font);
	    	drawFrame(17, 25, 142, 161);
	
	    	graphics.drawString("返回游戏", 37, 45, Graphics.TOP | Graphics.LEFT);
	    	graphics.drawString("返回主菜单", 37, 65, Graphics.TOP | Graphics.LEFT);
	    	graphics.drawString("退出游戏", 37, 85, Graphics.TOP | Graphics.LEFT);
	    	drawImageAt(cursorImage, 25, 48 + menuIndex * 20, 0);
	    	
	    	graphics.setClip(0, 194, 176, 13);
	        graphics.drawImage(buttonImage, 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
	    	
	    	graphics.setClip(0, 194, 25, 13);
	        graphics.drawImage(buttonImage, 0, 168, Graphics.TOP | Graphics.LEFT);
	
	        pauseState = 1;
    	}
        
    	// 1028 is up (1024) plus the 2 key (4), 2304 is down (2048) plus 8 (256), and 16416 is
    	// select (16384) plus 5 (32). Items 0, 1 and 2 resume play, go to the main menu, or exit
    	// by setting state -1.
    	if (keyState != 0) {
            
    		pauseState = 0;
    		if ((keyState & 1028) != 0) { //上
                
                if(menuIndex > 0) {
                	menuIndex--;
                }
                else {
                	menuIndex = 0;
                }
                
                keyState &= 0;
                    
                return;
            } else if ((keyState & 2304) != 0) { //下
                
                if(menuIndex < 2) {
                	menuIndex++;
                }
                else{
                    menuIndex = 2;
                }
                
                keyState &= 0;
                    
                return;
            } else if ((keyState & 16416) != 0 || (keyState & 32768) != 0) { //确认 / 左软键
                
        	    switch(menuIndex){
        	    
        		    case 0:
        			    gotoState((byte)4);
        			    break;
 		    
         		    case 1:
         		    	gotoState((byte)2);
        			    break;
         		    case 2:
         			    state = -1;
        			    break;
        	    }
               
                keyState &= 0;
            }  
    		
    		// The right soft key also resumes play; the confirm branch clears keyState first, so a
    		// confirm never triggers this as well.
    		if((keyState & 65536) != 0){
    			
    			gotoState((byte)4);
                    
                keyState &= 0;
    		}
        }
    }
    
    public void drawGameOver() {
    	fillScreen(0);
    	drawAnimations(stage);
    	level.drawTiles();
    	drawBottomBar();
    	
    	// Hero.flicker is cleared only on the first paint; frame is then left at 1 for the rest of
    	// this screen.
    	if(frame == 0){
    		
    		Hero.flicker = false;
    		frame++;
    	}
    	
    	drawBottomButton();
    	
    	
    	graphics.setClip(0, 194, 176, 13);
        graphics.drawImage(buttonImage, 174, 220, Graphics.BOTTOM | Graphics.RIGHT);
    	
    	graphics.setClip(39, 94, 98, 21);
        graphics.drawImage(stateImage, 39, 46, Graphics.TOP | Graphics.LEFT);
    	
    	// The hero is only advanced while Hero.fellToDeath is set.
    	if(Hero.fellToDeath)  
    		hero.update();
    	
    	
        // The left soft key leaves for the main menu; the right soft key sets resultCode to 0 and
        // goes to state 15, which reloads the level for levelNumber.
        if ((keyState & 32768) != 0) {  //左软键
            
        	gotoState((byte)2);
                
            return;
              
        } else if ((keyState & 65536) != 0) { //右软键

        	resultCode = 0;
        	gotoState((byte)15);
        	return;
        }
    }
    
    public void drawSplash() {
        
    	fillScreen(0xffffff);
        
        // Paint 0 must read d.bin first: it fills keyTable, which loadEncryptedImage uses for the
        // logo, and shortData, which loadMenuImages reads later. A failed logo load leaves logo
        // null.
        if (frame == 0) {
        	
        	
        	loadDataFile("/d.bin");
            try {
                logo = loadEncryptedImage("/logo.png");
            } catch (Exception e) {
            }
            frame++;
        }
        else if(frame < 20){
        	

	        // Paints 1 to 19 show one 102x76 region of the logo; paints 20 to 44 show two other
	        // regions, one rotated 90 degrees. At 75 ms a frame these phases last about 1.4 s and
	        // 1.9 s.
	        graphics.setClip(40, 63, 102, 76);
	        graphics.drawImage(logo, 40, -37, Graphics.TOP | Graphics.LEFT);
        }else if(frame < 45){
        	
            graphics.setClip(0, 0, 95, 100);
            graphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(33, 130, 109, 65);
            directGraphics.drawImage(logo, 33, 130, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
        	
        }
        else{
        	// On frame 45 the menu images are loaded once, frame is reset for the next screen and
        	// state goes straight to 0, the loading screen.
        	if(menuFrames == null)
	            loadMenuImages("/m.bin");

        	frame = 0;
        	    	
            state = 0;
        	return;
        }      
        
        frame++;
    }
    
    // 从 tileTable 取出第 index 块的区域并绘制
    public static void drawTile(int index,int x,int y, int transform , Image tileImage ) {        

    	// tileTable holds four unsigned bytes per tile (source x, source y, width, height), masked
    	// with 0xff so each reaches 255. A nonzero transform moves the source x by that many tile
    	// widths: transform 1, width 16 and source x 32 read from x 48.
    	int offset = index * 4;
    	int offsetCanvasX = tileTable[offset] & 0xff;
    	int offsetCanvasY = tileTable[offset + 1] & 0xff;
        int width = tileTable[offset + 2] & 0xff;
        int height = tileTable[offset + 3] & 0xff;

    	if (transform != 0)
    		offsetCanvasX += transform * width;
    	// The clip limits drawing to one tile, and the whole image is offset so the chosen source
    	// rectangle lands at (x, y).
    	graphics.setClip(x, y, width, height);
    	graphics.drawImage(tileImage, x - offsetCanvasX, y - offsetCanvasY, Graphics.TOP | Graphics.LEFT);
    }
    
    // 主菜单: 菜单项以滚动方式切换
    public void drawMainMenu() {
    	
    	// The menu labels are one vertical strip in cornerFrames[1], 14 px per item, shown through
    	// a 56x14 window at (61, 180). Item k starts at strip row 14 + 14k, so index 2 with offset
    	// 0 draws the image at y 138 and shows rows 42 to 55; during a scroll the offset slides it
    	// 1 px per paint.
    	drawMenuBackground();
    	graphics.setClip(61, 180, 56, 14);
    	graphics.drawImage(cornerFrames[1], 61, 180 - (14 + scrollIndex * 14 + scrollOffset), Graphics.TOP | Graphics.LEFT);
    	drawMenuScroll(61, 180, 14, 3);
    	updateMenuScroll(14, 4);
    	
    	// Keys are ignored while a scroll runs; up or left and down or right start one, and select
    	// or the left soft key act on scrollIndex.
    	if (keyState != 0 && scrolling == 0) {
    		if ((keyState & 1028) != 0 || (keyState & 4112) != 0) { //上 / 左
    			scrolling = 1;
    			scrollDirection = -1;
    			return;
    		}
    		if ((keyState & 2304) != 0 || (keyState & 8256) != 0) { //下 / 右
    			scrolling = 1;
    			scrollDirection = 1;
    			return;
    		}
    		if ((keyState & 16416) != 0 || (keyState & 32768) != 0) { //确认 / 左软键
    			// Each choice sets state directly, without the stripe transition; item 0 hands
    			// over to hero.startGame.
    			switch (scrollIndex) {
    				case 0:
    					hero.startGame();
    					break;
    				case 1:
    					state = 8;
    					break;
    				case 2:
    					state = 9;
    					break;
    				case 3:
    					state = -1;
    					break;
    			}
    			keyState &= 0;
    			return;
    		}
    	}
    }
    
    public void openUrl(String url) {
    	try {
    		// Any exception from platformRequest, including a refused request, is ignored.
    		Warriors.instance.platformRequest(url);
    	} catch (Exception e) {
    	}
    }
    
    public void drawMenuCorners() {
    	// Stamps one 49x35 piece of cornerFrames[0] into each screen corner, mirrored or rotated
    	// to match the corner.
    	graphics.setClip(0, 0, 49, 35);
    	graphics.drawImage(cornerFrames[0], 0, -137, Graphics.TOP | Graphics.LEFT);
    	graphics.setClip(127, 0, 49, 35);
    	directGraphics.drawImage(cornerFrames[0], 16, -137, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    	graphics.setClip(0, 173, 49, 35);
    	directGraphics.drawImage(cornerFrames[0], 0, 169, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
    	graphics.setClip(127, 173, 49, 35);
    	directGraphics.drawImage(cornerFrames[0], 16, 169, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
    }
    
    public void drawMenuBackground() {
    	graphics.drawImage(cornerFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    // 滚动过程中绘制即将出现的菜单项
    public void drawMenuScroll(int x, int y, int itemHeight, int lastIndex) {
    	// Covers the strip ends while scrolling: going down from the last item also draws the
    	// strip top sliding in at y - scrollOffset, and going up from item 0 draws the strip 70 px
    	// higher, so offset -5 places it at y - 65 and the window shows strip rows 65 to 78.
    	if (scrollDirection != 0) {
    		if (scrollDirection == 1) {
    			if (scrollIndex == lastIndex && scrollOffset < itemHeight) {
    				graphics.setClip(x, y, 56, 14);
    				graphics.drawImage(cornerFrames[1], x, y - scrollOffset, Graphics.TOP | Graphics.LEFT);
    			}
    		} else if (scrollIndex == 0 && scrollIndex > -itemHeight) {
    			graphics.setClip(x, y, 56, 14);
    			graphics.drawImage(cornerFrames[1], x, y - 70 - scrollOffset, Graphics.TOP | Graphics.LEFT);
    		}
    	}
    }
    
    // 推进滚动偏移, 滚完一项后更新当前菜单项
    public void updateMenuScroll(int itemHeight, int itemCount) {
    	// Down scrolls add 1 per paint until the offset wraps to 0 after itemHeight steps, then
    	// advance the index modulo itemCount. Up scrolls subtract until -itemHeight, then step
    	// back: with itemCount 4, |(4 - i) % 4 - 3| maps 0 to 3, 1 to 0, 2 to 1 and 3 to 2.
    	if (scrolling == 1) {
    		if (scrollDirection == 1) {
    			scrollOffset = (scrollOffset + 1) % itemHeight;
    			if (scrollOffset == 0) {
    				scrolling = 0;
    				scrollDirection = 0;
    				scrollIndex = (scrollIndex + 1) % itemCount;
    			}
    		} else {
    			scrollOffset--;
    			if (scrollOffset <= -itemHeight) {
    				scrollOffset = 0;
    				scrolling = 0;
    				scrollDirection = 0;
    				scrollIndex = Math.abs((itemCount - scrollIndex) % itemCount - (itemCount - 1));
    			}
    		}
    	}
    }
    
    private int scrollIndex = 0;
    private byte scrollDirection;
    private int scrollOffset = 0;
    /**
     * 1 while a scroll animation runs; drawMainMenu ignores keys until updateMenuScroll sets it
     * back to 0.
     */
    private byte scrolling = 0;
    private String[] helpLines = {
    		"", 
    		"            故事描述   ",
    		"埃及一直是个神秘的国度",
    		"埃及的金字塔更为神秘而",
    		"不可侵犯,年轻的勇者德",
    		"尔蒙多.阿尔曼一直在守",
    		"卫着法老的灵柩,直到有",
    		"一天,魔龙闯入金字塔想",
    		"吸取法老那神秘而可怕的",
    		"力量来破坏世界,塔里的",
    		"很多怪物都被魔龙控制住",
    		"用来阻止破坏它计划的人",
    		"阿尔曼不惜一切,决定和",
    		"",
    		"魔龙决一死战保卫法老的",
    		"灵柩和拯救世界...",
    		"",
    		"            操作说明",
    		"前移:方向右键",
    		"后退:方向左键",
    		"跳跃:方向上键",
    		"攻击:确认键",
    		"法之落岩:3键使用 ",
    		"鸽之血心:#键使用 ",
    		"镰之恶魔:9键使用 ",
    		};
    
    public String urlText = "";
    public String lastText = "";
    
    private String[] creditLines = {
    		"", 
    		"发行公司：",
    		"星辰游戏",
    		"客服联系人:王明",
    		"客服电话：00000000000",
    		"客服邮箱:",
    		"service@publisher.example",
    };
    
    private String[] victoryLines = {"通过阿尔曼的努力,终于击败",
			   "魔龙吉美拉,驱散了被控制的",
			   "魔鬼,成功的保卫拉发老灵柩."};

    private String[] emptyLines = {""};
    
    /**
     * True from gotoState until shakeTransition finishes; keyPressed drops keys and drawStageIntro
     * will not leave while it is set.
     */
    public static boolean transitioning;
    /**
     * Six bytes, allocated by loadGameAssets and cleared by resetState.
     */
    public static byte[] saveState;
    public static int kills;
    public static int checkpoint;
    public static int resultCode;
    /**
     * Toggled between 0 and 1 by drawText to bob the page arrows.
     */
    public int blink;
    public String[] textLines;
    public String[] textLinesB;
    public int textOffset;
    public int[] shakeOffsets;
    public int shakeCount;
    /**
     * Record buffer: bytes 0 to 3 mirror saveFlags and byte 4 is written as it stands.
     */
    public byte[] saveData = new byte[5];
    static int spriteCount;
    
    /**
     * Four flags written by saveRecord and restored by loadRecord; all start at 1.
     */
    static byte[] saveFlags = {1, 1, 1, 1};
    
    public static byte[][] attackRanges = {
    		{10, 50, 6, 50, -57, -15, -63, -23},
    		{-6, 39, -13, 39, -67, -14, -60, -20},
    		{10, 50, 6, 50, -51, -8, -51, -12},
    		{-6, 42, -6, 42, -64, -15, -70, -23},
    		{-15, 34, -18, 34, -62, -15, -68, -23},
    		{-6, 34, -18, 34, -57, -15, -63, -23}};
    
    public int blinkTimer;
    
    public static byte[][] hitZones = {
    									  {8,24,-70,-32,2,26,-54,-38},
                                          {48,96,-96,-48,48,96,-48,-96}
                                          };
    
    static final byte[][] directionTable =
    		{{0, 0},{-1, 0},{1, 0},
    		{-1, 0},  {1, 0},{-1, 0},
    		{1, 0},{-1, 0},{1, 0},
    		{0, 0},{-6,-3},{5, 3},
    		{-4, -2}, {3, 2},  {-9,-6},
    		{8, 6},{-7, -5},{3, 2},
    		{-5, -4}, {4, 4},{-4, 3},
    		{3, 4},{0, 1}};
        
    /**
     * Read from d.bin; seven bytes per entry, of which drawFrameSprite uses the first five.
     */
    public static byte[] frameTable;
    
    /**
     * Read from d.bin; four bytes per tile for drawTile.
     */
    public static byte[] tileTable;
    
    /**
     * Read from d.bin; entries 0 to 23 are written into loaded image bytes by decodeImage and
     * loadEncryptedImage.
     */
    public static byte[] keyTable;
    
    /**
     * Read from d.bin; one byte array per sprite, six bytes per frame for drawSprite.
     */
    public static byte[][] spriteData;
	
    public boolean loadFailed;
    /**
     * Sized by the final byte of d.bin; slots 0, 1, 4 and 5 receive the length lists of imagesB,
     * imagesA, menuFrames and animFrames.
     */
    public short[][] sectionData;
    /**
     * Read from d.bin; its last entries are (start, length) pairs that locate per-image
     * byte-length lists inside it for the image-pack loaders.
     */
    public short[] shortData;
   
    public static void drawSprite(int posX, int posY, int frame, Image image, int spriteIndex){
    	
    	// Six bytes per frame: [0] x offset when Hero.facing is 1, [1] y offset, [2] width, [3]
    	// height, [4] source y, [5] x offset when flipped. The flip follows Hero.facing rather
    	// than a parameter, and only x is shifted by Hero.cameraX.
    	byte[] ca= spriteData[spriteIndex];

    	int offset = frame * 6;
    	byte width = ca[offset + 2];    
    	byte height = ca[offset + 3];
    	byte offsetX = ca[offset + 1];  
    	byte offsetCanvasX = ca[offset + 4];
    	int transform = 0;
    	
    	int directionIndex = 0;
    	if (Hero.facing == 1) {
    		directionIndex = ca[offset];
    	} else {
    		directionIndex = ca[offset + 5];
    		transform |= DirectGraphics.FLIP_HORIZONTAL;
    	}
    	
    	int targetX = posX + directionIndex - Hero.cameraX;  
    	int targetY = posY + offsetX; 

    	graphics.setClip(targetX, targetY, width, height);
    	if (transform == 0) {
    		graphics.drawImage(image, targetX, targetY-offsetCanvasX, Graphics.TOP | Graphics.LEFT);
    	} else {
    		directGraphics.drawImage(image, targetX, targetY-offsetCanvasX, Graphics.TOP | Graphics.LEFT, transform);
    	}
    }
    
    /**  
	 * void  非动画精灵
	 */ 
    public static void drawFrameSprite(int baseX, int baseY, int direction, int frame, int row, Image spriteFrame) {
        
    	// Reads [0] x shift used when facing left, [1] width, [2] height, [3] layout and [4]
    	// maxFrames. Layout 1 stacks cells vertically so row picks row*height; otherwise cells run
    	// across and a flipped draw counts from the far end, e.g. width 20, maxFrames 3, row 1
    	// gives source x 40 flipped but 20 unflipped.
    	int offset = frame * 7;
    	byte dx = frameTable[offset];
        byte width = frameTable[offset + 1];
        byte height = frameTable[offset + 2];
        byte orientation = frameTable[offset + 3];
        byte maxFrames = frameTable[offset + 4];
        int offsetY = 0;
        int intX = 0;
        int targetX = baseX;
        if (orientation == 1) {
            offsetY = row * height;
        } else {
            intX = direction == 1 ? width * row : width * (maxFrames - row);
        }
        if (direction == -1) {
            targetX += dx;
        }
       
        targetX -= Hero.cameraX;

        graphics.setClip(targetX, baseY, width, height);
        if (direction == 1) {
            graphics.drawImage(spriteFrame, targetX - intX, baseY - offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(spriteFrame, targetX - intX, baseY - offsetY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
    }
    
    /*------------------------------------------------
	FUNCTION     : splitText(String srcText, int lineWidth)
	NOTES        : 拆分文字
	------------------------------------------------*/
    public static String[] splitText(String srcText, int lineWidth) {
        // Pads the text with spaces to whole lines of lineWidth and cuts it: "abcdefg" at width 3
        // becomes "abc", "def", "g  ", and an empty string becomes one line of three spaces.
        // lineWidth must be positive, as zero throws ArithmeticException at the division.
        if (srcText == null) {
            return null;
        }

        String textEx = srcText;
        int textLen = srcText.length();
        int totalLines = textLen / lineWidth;
        
        if (textLen < lineWidth) {
            // 长度短于行宽 => 补足结尾空格到一行
            for (int i=0; i<lineWidth-textLen; i++) {
            	textEx += " ";
            }
            totalLines++;
        }
        else if (totalLines != 0) {
            // 长度长于行宽 => 补足结尾空格
            int numSpaces = lineWidth-textLen%lineWidth;
            totalLines = (textLen+numSpaces)/lineWidth;
            for (int i=0; i<numSpaces; i++) {
            	textEx += " ";
            }
        }
        
        String[] lines = new String[totalLines];

        try {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = textEx.substring(i*lineWidth, lineWidth * (i+1));
            }
        } catch (Exception e) {
            return null;
        }
        return lines;
    }
    
    /*------------------------------------------------
	FUNCTION     : drawText()
	NOTES        :  用于绘制人物对话与菜单
	------------------------------------------------*/
    public void drawText(String[] lines, int left, int top, int width, int height, int textColor,
        boolean flag, int count, int offsetLeft) {

        // Only the help and credits screens are cleared here; other callers draw over what they
        // have already painted.
        if(state == 8 || state == 9)
        	fillScreen(0);

    	graphics.setFont(font);
        graphics.setColor(textColor);
        graphics.setClip(left, top, width, height);

        // count is the page size, clamped to the array length; lines textOffset to textOffset +
        // count - 1 are drawn, cut at the end of the array.
        int visibleCount = count;
        int lineCount = lines.length;
        int offsetY = 0;
        int endIndex = 0;

        if (visibleCount > lineCount) {
            visibleCount = lineCount;
        }

        endIndex = visibleCount + textOffset;
        if (endIndex > lineCount) {
            endIndex = lineCount;
        }

        for (int i = textOffset; i < endIndex; i++) {
        	
            graphics.drawString(lines[i], left, top + offsetY, Graphics.TOP | Graphics.LEFT);
            offsetY += lineHeight;
        }
        
        if (flag) {
            short arrowY = (short) (top + height - 2 * lineHeight);
            
            blink = (++blink) & 1;
            if (textOffset == 0) {
            	// 在底部绘制向下箭头
                drawImageAt(cursorImage, offsetLeft, arrowY + blink, 0);
            } else if (textOffset > lineCount - count) {
                drawImageAt(cursorImage, offsetLeft, top - blink, 
                    DirectGraphics.FLIP_VERTICAL);
            } else {
                drawImageAt(cursorImage, offsetLeft, arrowY + blink, 0);
                drawImageAt(cursorImage, offsetLeft, top - blink, 
                    DirectGraphics.FLIP_VERTICAL);
            }

            if (keyState != 0) {
                // Up and down move a whole page of count lines and clear keyState; the guards stop
                // paging at offset 0 and at lineCount - count.
                if ((keyState & 1028) != 0 && textOffset > 0) { // 上翻页
                    textOffset -= count;
                    keyState &= 0;
                    return; // 退出函数
                } else if ((keyState & 2304) != 0 && textOffset < lineCount - count) { // 下翻页
                	textOffset += count;
                    keyState &= 0;
                    return; // 退出函数
                }
            }
        }
        
        // Exit keys depend on state: state 6 goes to the stage intro on select or right soft,
        // state 18 to the main menu, and help or credits (8, 9) back to the menu directly. Each
        // resets textOffset so the next text opens on its first page.
        if(state == 6 && ((keyState & 16416) != 0 || (keyState & 65536) != 0)) {  //确认 / 右软键
        	
        	textOffset = 0;
        	textLinesB = null;
        	System.gc();
        	gotoState((byte)11);
        	return;
        }
        else if(state == 18 && ((keyState & 65536) != 0)) {
        	
        	textOffset = 0;
        	gotoState((byte)2);
        }
        
        if ((keyState & 65536) != 0) { //右软键
        	
        	if(state == 8 || state == 9){
        		textOffset = 0;    	
        		state = 2;
        		
        		return;
        	}
        }
    }
    
    /*****************装载图片开始************************/
    
    
    public boolean loadAnimA(String filename) {
    	// Takes a (start, length) pair from the last two shortData entries, copies that many
    	// per-image byte lengths into sectionData[5], then reads each image's bytes in turn from
    	// the resource and rebuilds it with decodeImage. Any failure is swallowed and true is
    	// still returned, leaving later images null.
    	frameStart = shortData[dataEnd - 2];   
		frameLen = shortData[dataEnd - 1];
    	sectionData[5] = new short[frameLen];
    	animFrames = new Image[frameLen];  
        System.arraycopy(shortData, frameStart, sectionData[5], 0, frameLen);
    	short[] lengths = sectionData[5];
    	
        try {
            InputStream inputStream = getClass().getResourceAsStream(filename);
                   
            for (int i = 0; i < lengths.length; i++) {
                byte[] buffer = new byte[lengths[i]];
                inputStream.read(buffer);
                animFrames[i] = decodeImage(buffer);
            }

            inputStream.close();
            inputStream = null;
            System.gc();
            
        } catch (Exception err) {
    }
    return true;
	}
    
    public boolean loadMenuImages(String filename) {
    	
    	// Same scheme as loadAnimA, with the pair at dataEnd - 4 and dataEnd - 3 and the lengths
    	// kept in sectionData[4]; menuFrames has room for four images.
    	frameStart = shortData[dataEnd - 4];   
    	frameLen = shortData[dataEnd - 3];
    	sectionData[4] = new short[frameLen];
    	menuFrames = new Image[4];  
        System.arraycopy(shortData, frameStart, sectionData[4], 0, frameLen);
    	short[] lengths = sectionData[4];
    	
        try {
            InputStream inputStream = getClass().getResourceAsStream(filename);
                   
            for (int i = 0; i < lengths.length; i++) {
                byte[] buffer = new byte[lengths[i]];
                inputStream.read(buffer);
                menuFrames[i] = decodeImage(buffer);
            }

            inputStream.close();
            inputStream = null;
            System.gc();
            
        } catch (Exception err) {
    }
    return true;
	}
    
    public boolean loadSlideImages() {
    	
    	// Six slots indexed by stage through drawAnimations; a failed load leaves the remaining
    	// slots null and still returns true.
    	slideFrames = new Image[6];  

        try {
            
            slideFrames[0] = Image.createImage("/s1.png");
            slideFrames[1] = Image.createImage("/s2.png");
            slideFrames[2] = Image.createImage("/s3.png");
            slideFrames[3] = Image.createImage("/s4.png");
            slideFrames[5] = Image.createImage("/s6.png");            

        } catch (Exception err) {
    }
    return true;
	}
    
    public boolean loadImagesA(String filename) {
    	// Same scheme as loadAnimA, with the pair at dataEnd - 10 and dataEnd - 9 and the lengths
    	// kept in sectionData[1].
    	frameStart = shortData[dataEnd - 10];   
    	frameLen = shortData[dataEnd - 9];
    	sectionData[1] = new short[frameLen];
    	imagesA = new Image[frameLen];  
        System.arraycopy(shortData, frameStart, sectionData[1], 0, frameLen);
    	short[] lengths = sectionData[1];
    	
        try {
            InputStream inputStream = getClass().getResourceAsStream(filename);
                   
            for (int i = 0; i < lengths.length; i++) {
                byte[] buffer = new byte[lengths[i]];
                inputStream.read(buffer);
                imagesA[i] = decodeImage(buffer);
            }

            inputStream.close();
            inputStream = null;
            System.gc();
            
        } catch (Exception err) {
    }
    return true;
	}
    
    public boolean loadImagesB(String filename) {
    	// Same scheme as loadAnimA, with the pair at dataEnd - 12 and dataEnd - 11 and the lengths
    	// kept in sectionData[0].
    	frameStart = shortData[dataEnd - 12];   
    	frameLen = shortData[dataEnd - 11];
    	sectionData[0] = new short[frameLen];
    	imagesB = new Image[frameLen];  
        System.arraycopy(shortData, frameStart, sectionData[0], 0, frameLen);
    	short[] lengths = sectionData[0];
    	
        try {
            InputStream inputStream = getClass().getResourceAsStream(filename);
                   
            for (int i = 0; i < lengths.length; i++) {
                byte[] buffer = new byte[lengths[i]];
                inputStream.read(buffer);
                imagesB[i] = decodeImage(buffer);
            }

            inputStream.close();
            inputStream = null;
            System.gc();
            
        } catch (Exception err) {
    }
    return true;
	}
    
    short frameStart;
    /**
     * frameStart and frameLen are scratch values reused by each image-pack loader; dataEnd is the
     * shortData count read from d.bin.
     */
    short frameLen;
    int dataEnd;
    
	public boolean loadDataFile(String fileData){
    
    	// String.class resolves the absolute path; a missing resource makes the first read throw,
    	// which is caught, leaving the tables unset while true is still returned.
    	DataInputStream inputStream = new DataInputStream(fileData.getClass().getResourceAsStream(fileData));

        try {
            // Read order: sprite entry count, tileTable length and bytes, frameTable length and
            // bytes, each sprite entry as a length and bytes, keyTable length and bytes, the
            // shortData count and values, and a final byte sizing sectionData. All lengths are
            // big-endian shorts.
            short section0Length = inputStream.readShort();
            short section1Length = inputStream.readShort();
            tileTable = new byte[section1Length];
            inputStream.read(tileTable, 0, section1Length);

            short section2Length = inputStream.readShort();
            frameTable = new byte[section2Length];
            inputStream.read(frameTable, 0, section2Length);
            spriteData = new byte[section0Length][];

            for (int i = 0; i < section0Length; ++i) {
                short itemLength = inputStream.readShort();
                spriteData[i] = new byte[itemLength];
                inputStream.read(spriteData[i], 0, itemLength);
            }

            short section3Length = inputStream.readShort();
            keyTable = new byte[section3Length];
            inputStream.read(keyTable, 0, section3Length);

            dataEnd =  inputStream.readShort();
            shortData = new short[dataEnd]; 
            // Values are read four at a time and the last one separately, so dataEnd - 1 must be a
            // multiple of four; dataEnd 9 reads indices 0 to 7 in two passes, then index 8.
            for (int i = 0; i < dataEnd-1; i+=4) {            	
            	shortData[i] = inputStream.readShort();
            	shortData[i+1] = inputStream.readShort();
            	shortData[i+2] = inputStream.readShort();
            	shortData[i+3] = inputStream.readShort();
            }
            shortData[dataEnd-1] = inputStream.readShort();                     
            
            sectionData = new short[inputStream.readByte()][];

            inputStream.close();
            inputStream = null;
            System.gc();

        } catch (Exception ex) {

        }
        return true;
    }
    
	/**
	 * Eleven shorts per row, read by drawActorSprite.
	 */
	public static short[] spriteTable = {-14, 0, 44, 44, 1, 50, 92, 0, 6, 0, 0, 13, 0, 11, 18, 1, 50, 92, 0, 2, 0, 39, -14, 264,
            44, 44, 1, 50, 92, 0, 0, 0, 0, 0, 0, 87, 72, 1, 45, 93, 1, 2, 0, 0, 0, 25, 45, 17, 1, 45, 93, 1, 2, 0, 0, 0,
            68, 45, 25, 1, 45, 93, 1, 2, 0, 0, -22, 0, 47, 41, 1, 54, 103, 2, 2, 0, 0, 10, 94, 9, 9, 2, 54, 103, 2, 1,
            36, 0, -2, 0, 24, 43, 1, 24, 43, 5, 1, 0, 0, -5, 0, 44, 34, 1, 44, 272, 6, 5, 0, 0, 4, 0, 24, 53, 2, 48, 53,
            7, 1, 0, 0, -5, 0, 34, 51, 1, 34, 51, 8, 1, 48, 0, 0, 0, 66, 23, 1, 72, 56, 9, 1, 0, 0, 0, 38, 33, 7, 1, 50,
            92, 0, 1, 17, 0, -49, 45, 12, 8, 1, 50, 92, 0, 1, 38, 0, 36, 45, 14, 9, 2, 50, 92, 0, 1, 9, 13, 0, 59, 33,
            6, 1, 45, 93, 1, 1, 12, 0, -52, 59, 7, 9, 1, 45, 93, 1, 1, 0, 38, 0, 0, 38, 48, 2, 25, 72, 10, 3, 0, 0, -35,
            0, 58, 42, 1, 58, -4, 11, 7, 0, 0, -21, 0, 64, 51, 1, 75, -115, 3, 3, 0, 0, -22, 0, 47, 41, 1, 54, 44, 4, 1,
            0, 0, -39, 0, 24, 64, 2, 72, 64, 12, 2, 0, 0, -2, 0, 34, 61, 1, 68, 61, 13, 1, 0, 0, 0, 0, 26, 22, 1, 31,
            56, 14, 2, 0, 0, 0, 0, 28, 23, 1, 72, 56, 9, 1, 38, 0, 0, 0, 17, 17, 1, 17, 17, 12, 0, 0, 0, 0, 17, 17, 17,
            1, 17, 17, 12, 0, 0, 0, 0, 0, 25, 40, 2, 48, 53, 15, 3, 0, 32};

	/**
	 * Eight bytes per effect, read by drawEffect.
	 */
	public static byte[] effectTable = {5, 29, 0, 0, 6, -17, 21, 74, 28, 11, 5, 0, 43, 30, -37, 46, 31, 22, 5, 11, 24, 22, -22,
            43, 0, 0, 0, 0, 0, 0, 0, 0, 21, 21, 0, 33, 39, 24, -26, 58, 24, 29, 55, 0, -24, -13, 33, 0, 30, 23, 21, 33,
            30, 28, -26, 28, 79, 71, 0, 56, -19, -13, -26, 0};
  
    public static void drawActorSprite(int targetX, int targetY, int direction, int frame, int row) {
       
    	// spriteTable has 11 shorts per row; fields 5 and 6 are not read here. The source image is
    	// spriteSheets[imageIndex]. Both camera axes are subtracted.
    	int offset = row*11;
        short dx = spriteTable[offset];
        short dy = spriteTable[offset+1];
        short width = spriteTable[offset+2];
        short height = spriteTable[offset+3];
        short orientation = spriteTable[offset+4];
        short imageIndex = spriteTable[offset+7];
        short maxFrames = spriteTable[offset+8];
        short flippedSrcX = spriteTable[offset+9];
        short srcX = spriteTable[offset+10];
       
       
        // Image and clip both start at the camera-relative position; orientation 1 steps frames
        // down by height, other values step across by width, counting back from maxFrames when
        // facing left.
        int imageX = targetX-Hero.cameraX;
        int imageY = targetY-Hero.cameraY;
        int clipX = targetX-Hero.cameraX;
        int clipY = targetY-Hero.cameraY;
         
        if (orientation == 1) {
        	imageY -= frame*height;
        } else {
        	imageX -= direction == 1 ? frame*width : (maxFrames - frame)*width;
        }
        // Facing left shifts both the image and the clip by dx and takes the source x from column
        // 9 instead of 10.
        if (direction == -1) {
        	imageX += dx;
            clipX += dx;
        }
                
                
        graphics.setClip(clipX, clipY, width, height);
        if (direction == 1) {           
        	graphics.drawImage(spriteSheets[imageIndex], imageX - srcX, imageY-dy, Graphics.TOP | Graphics.LEFT);
        } else {     
        	directGraphics.drawImage(spriteSheets[imageIndex], imageX - flippedSrcX, imageY-dy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
       
    }
    
    // 从 effectTable 取出第 index 个特效的区域并绘制, direction 为 -1 时水平翻转
    public static void drawEffect(int x, int y, int index, int direction) {
    	
    	// Eight bytes per effect: width, height, source x, source y, then x and y offsets;
    	// direction -1 swaps in bytes 6 and 7 as the x offset and source x. Only x is shifted by
    	// Hero.cameraX.
    	int offset = index * 8;
    	int transform = 0;
    	byte width = effectTable[offset];
    	byte height = effectTable[offset + 1];
    	byte srcX = effectTable[offset + 2];
    	byte srcY = effectTable[offset + 3];
    	byte dx = effectTable[offset + 4];
    	byte dy = effectTable[offset + 5];
    	if (direction == -1) {
    		dx = effectTable[offset + 6];
    		srcX = effectTable[offset + 7];
    		transform |= DirectGraphics.FLIP_HORIZONTAL;
    	}
    	
    	int targetX = x + dx - Hero.cameraX;
    	int targetY = y + dy;
    	graphics.setClip(targetX, targetY, width, height);
    	if (transform == 0) {
    		graphics.drawImage(effectSheet, targetX - srcX, targetY - srcY, Graphics.TOP | Graphics.LEFT);
    	} else {
    		directGraphics.drawImage(effectSheet, targetX - srcX, targetY - srcY, Graphics.TOP | Graphics.LEFT, transform);
    	}
    }

    // 火焰效果
    void drawFireEffect(int infoX, int infoY, int width, int height, int x, int y){
    	// Clips to one width x height cell at (x, y) and offsets fireImage so its cell at (infoX,
    	// infoY) lands there.
    	graphics.setClip(x, y, width, height);
    	graphics.drawImage(fireImage, x-infoX, y-infoY, Graphics.TOP | Graphics.LEFT); 
    }
    
    
    public void drawAnimations(int page) {
    	
    	// The stage background comes from slideFrames[page] raised by bgOffset; only page 0 adds
    	// the animated fires.
    	drawImageAt(slideFrames[page], 0, 0-bgOffset, 0); 
		
    	if(page < 1) {
    		for(int i = 0; i < 9; i+=3) {
    			
    			// fires holds triples of (x, y, cell). The cell index steps by 2 per paint
    			// through the pair tables (22 entries, 11 frames) and wraps. Animation speed
    			// therefore follows the paint rate.
    			short cellPos = fires[i+2];
    					
    			byte srcX = fireSources[cellPos];
        		byte srcY = fireSources[cellPos+1];
        		
        		byte cellW = fireSizes[cellPos];
        		byte cellH = fireSizes[cellPos+1];
        		
        		// Each cell's offset nudges the flame, while the base piece at (+2, +26) is a
        		// fixed 9x16 cell: a fire at (100, 40) whose cell offset is (1, -1) draws its
        		// flame at (101, 39) and its base at (102, 66).
        		int targetX = fires[i] + fireOffsets[cellPos];
        		int targetY = fires[i+1] + fireOffsets[cellPos+1];
        		
        		int baseX = fires[i] + 2;
        		int baseY = fires[i+1] + 26;
        		
        		drawFireEffect(srcX, srcY, cellW, cellH, targetX, targetY);
        		
        		drawFireEffect(44, 26, 9, 16, baseX, baseY);
        		
        		fires[i+2] += 2;
        		if(fires[i+2] >= fireSizes.length)
        			fires[i+2] = 0;
        	}
    	}
    
    }
    
    // 游戏运行画面
    public void updateGame() {
    	
    	// Order per paint: background, tiles, actor updates, hero.update, tickEntities on actor 0,
    	// bottom bar and buttons, then a full white fill over everything while Hero.flicker is
    	// set.
    	fillScreen(0);
    	drawAnimations(stage);
    	level.drawTiles();
    	
    	// On stages 0 to 2 only actors with Hero.posX - posX strictly between -150 and 150 are
    	// updated, so one exactly 150 px away is skipped; while Hero.state is 5 or 6, such actors
    	// of kind 0 or 2 are set to state 0 and marked triggered. Later stages update actor 0
    	// alone.
    	if (stage < 3) {
    		int length = mapGrid.length;
    		for (int i = 0; i < length; i++) {
    			if (Hero.posX - actors[i].posX > -150 && Hero.posX - actors[i].posX < 150) {
    				actors[i].updateState();
    				if ((Hero.state == 5 || Hero.state == 6) && (actors[i].kind == 0 || actors[i].kind == 2)) {
    					actors[i].state = 0;
    					actors[i].triggered = true;
    				}
    			}
    		}
    	} else {
    		actors[0].updateState();
    	}
    	
    	hero.update();
    	actors[0].tickEntities();
    	drawBottomBar();
    	drawBottomButton();
    	drawRightButton();
    	
    	if (Hero.flicker) {
    		fillScreen(0xffffff);
    	}
    }
    
    public void drawPanel() {
    	// Panel for the story screen, drawn over the tile view: a slice of pauseImage, a frame,
    	// the hero sprite from spriteSheets[5] and a small piece of stateImage.
    	graphics.setClip(4, 67, 174, 51);
    	graphics.drawImage(pauseImage, 4, 67, Graphics.TOP | Graphics.LEFT);
    	graphics.setClip(0, 63, 176, 208);
    	drawFrame(0, 63, 176, 56);
    	graphics.setClip(8, 138, 24, 43);
    	graphics.drawImage(spriteSheets[5], 8, 138, Graphics.TOP | Graphics.LEFT);
    	graphics.setClip(59, 117, 14, 7);
    	graphics.drawImage(stateImage, -13, 86, Graphics.TOP | Graphics.LEFT);
    }
    
    private void drawBottomButton() {
    	graphics.setClip(2, 194, 25, 13);
    	graphics.drawImage(buttonImage, 2, 246, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    private void drawRightButton() {
    	graphics.setClip(0, 194, 176, 13);
    	graphics.drawImage(buttonImage, 174, 233, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    int[] layoutSizes = {85, 59, 0, 28, 116, 0, 130, 116, 0};
    
    /**
     * Vertical scroll of the stage background; drawAnimations draws it at y -bgOffset.
     */
    static int bgOffset;
    
    /**
     * fireSources, fireSizes and fireOffsets are parallel tables of (x, y) pairs, one pair per
     * animation cell, indexed by the cell position kept in fires.
     */
    byte[] fireSources = {
    	0,26,0,26,
    	0,0,0,0,
    	13,26,13,26,
    	14,0,14,0,
    	32,0,32,26,
    	32,26,
    	};
    
    byte[] fireSizes = {
    	13,27,13,27,
    	14,26,14,26,
    	18,27,18,27,
    	18,26,18,26,
    	12,26,12,27,
    	12,27,
    	};
    byte[] fireOffsets = {
    	1,-1,1,-1,
    	0,0,0,0,
    	-3,-1,-3,-1,
    	-2,0,-2,0,
    	1,0,1,-1,
    	1,-1,
    	};
    short[] fires = {82, 34, 0, 25, 125, 0, 134, 125, 0};
    
    /**
     * Indexed by levelNumber in drawStageIntro.
     */
    String[] stageNames = {
    		"第一关:入口",
    		"第二关:回廊",
    		"第三关:悬空楼阁",
    		"第四关:墓穴",
    		"第五关:法老灵柩",
    		"第六关:屠龙"
    }; 
    
	public void drawStageIntro() {
		fillScreen(0);
        graphics.setFont(font);
        drawFrame(27, 46, 122, 55);
        // Centres the name on x 88 of the 176 px width.
        graphics.drawString(stageNames[levelNumber], 88, 64, Graphics.HCENTER | Graphics.TOP);
        
        // introWait counts paints, leaving on the 17th (about 1.2 s at 75 ms). The transitioning
        // test matters because drawTransition also draws this screen during the stripe animation,
        // and a second gotoState there would restart the transition.
        if(introWait > 15 && !transitioning){
        	
        	// Stage 3 always takes the story route and resets the camera to the origin first.
        	if(stage == 3) {
        		storyPending = true;
        		Hero.cameraX = 0;
        		Hero.cameraY = 0;
        	}
        	
        	if(storyPending) {
        		gotoState((byte)6);
        		storyPending = false;
        	}
        	else {
        		gotoState((byte)4); //跳转到游戏画面
        	}
        	
        	introWait = 0;
        }
        introWait++;	
    }
	
	
	public void drawTransition(int state) {
        // Draws the given state's screen under the stripes; 0 and states without a case draw
        // nothing. The game and stage intro run their logic here too, so they advance during a
        // transition.
        switch(state) {
            case 2:    
            	drawMainMenu();
                break;
            case 11:
            	drawStageIntro();
            	break;
            case 4:
            	updateGame();
            	break;
            case 6:
            	drawStory();
            	break;
            case 7:
            	drawItemScreen();
            	break;
            	
            case 19:
            	drawEnding();
            	break;
            case 12:
            	drawTutorial(graphics);
            	break;
                
        }
	}
	
	public void drawTransitionFrame() {
        drawTransition(transitionState);
        if(transitioning) {
            // The stripe style is picked once per transition: 3 when going to the main menu,
            // otherwise 0 to 3 from Math.abs(nextInt() % 4). shakeTransition sets transitionReady
            // back to 1.
            if(transitionReady == 1) {
                if (pendingState == 2) {
                    stripeType = 3;
                } else {
                    stripeType = (byte)Math.abs(random.nextInt()%4);
                }
                transitionReady = 0;
            }
            drawStripes(graphics, stripeType);
        }
	}
	
    public void checkTransition() {
        // Called from run() before the normal repaint; paint itself never starts the transition.
        if(state == 10 && transitioning) {
            shakeTransition();
        }
    }
    
    // 键码取绝对值后映射为按键位
    private final static int keyCodeToMask(int keyCode) {
        // The caller passes Math.abs(keyCode), so negative soft and arrow codes arrive as 1 to 7
        // and digit, star and pound keys by their character codes. Screens test combined masks:
        // 1028 = up|2, 2304 = down|8, 4112 = left|4, 8256 = right|6, 16416 = select|5, with 32768
        // and 65536 the left and right soft keys.
        switch (keyCode) {
            case -11:
                return 2097152;
            case -10:
                return 1048576;
            case 1:
                return 1024;// 上
            case 2:
                return 2048;// 下
            case 3:
                return 4096;// 左
            case 4:
                return 8192;// 右
            case 5:
                return 16384;// 确认
            case 6:
                return 32768;// 左软键
            case 7:
                return 65536;// 右软键
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }
    
    private void handleKeyReleased(int keyCode) {
        // Releasing left or right (raw -3 or -4, or the 4 and 6 keys) while Hero.state is 1 resets
        // the hero; moveDir is cleared on every release.
        if (Hero.state == 1 && (keyCode == -3 || keyCode == -4 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6)) {
        	hero.reset();
        	keyState = 0;
        } 
        Hero.moveDir = 0;
    }
    
    
    public void setPlayerState(int direction){
    	
    	// Both player-state helpers act on actors[0] only.
    	actors[0].state = 1;
		actors[0].direction = direction;
    }
    
    public void clearPlayerState(){
    	
    	actors[0].state = 0;
    }
   
	protected void keyPressed(int keyCode) {
    	
        // Keys are dropped while a transition runs. keyState is replaced rather than combined, so
        // only the latest key is seen; screens read it during paint and clear it when they act.
        if (transitioning)
            return;
        
        keyState = keyCodeToMask(Math.abs(keyCode));

        if(state == 4 || state == 12){
        
            // In play or the tutorial, select or 5 attacks only from hero states 0, 1 and 3; left
            // or right set moveDir only in states 2 and 21.
            if ((keyState & 16416) != 0) {  //确认
            	if (Hero.state == 0 || Hero.state == 1 || Hero.state == 3) {
                    hero.updateCombo();
                    hero.startAttack();
            	}
            } 
           
            if(Hero.state == 2 || Hero.state == 21) {
            	   	
            	if ((keyState & 4112) != 0) { //左
                    
            		Hero.moveDir = -1;  
                    
                    return;
                } else if ((keyState & 8256) != 0) { //右
                    
                	Hero.moveDir = 1;
                    
                    return;
                }
            }
        }
    }
	
	protected void keyRepeated(int keyCode){
		
		// Repeats are treated as fresh presses, so a held key keeps setting keyState.
		keyPressed(keyCode);
	}
	
	protected void keyReleased(int keyCode) {
		
		  
        // Because release clears the mask, a screen reacts to a key only if a paint runs while it
        // is held.
        keyState = 0;
        handleKeyReleased(keyCode);
    }
	
    protected void showNotify() {
        this.paused = false;
    }

    
    protected void hideNotify() {
        // Stops the loop's painting, drops Hero.state 1 to 0, clears input and switches play (4)
        // to the pause menu (20); pauseState 0 makes that screen draw fully once painting resumes.
        this.paused = true;
        
        if (Hero.state == 1) {
            Hero.state = 0;
        }
        keyState &= 0;
        if(this.state==4)state=20;
        pauseState = 0;
    }
    
    public static void fillScreen(int color) {
    	// Resets the clip to the full 176x208 screen first, which also undoes any clip a previous
    	// draw left set.
    	graphics.setClip(0, 0, 176, 208);
    	graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }
    
    public static void drawRect(int color, int x, int y, int width, int height, byte filled){
    	
    	graphics.setColor(color);
    	
    	// filled 1 fills; any other value draws only the outline, which Graphics.drawRect makes
    	// one pixel wider and taller than width and height.
    	if(filled == 1){   //填充矩形
    		graphics.fillRect(x, y, width, height);
    	}
    	else{
    		graphics.drawRect(x, y, width, height);
    	}
    }
    
    public static void gotoState(byte newState) {
        // Switches to state 10. run() then calls shakeTransition, which ends by setting state to
        // newState. keyState is cleared, so a key still held when the new screen opens does not act
        // on it too.
        keyState = 0;
        pendingState = newState;
        transitioning = true;
        state = 10;
    }
    
    public void drawTutorial(Graphics g) {
        // The top 103 px are cleared on every paint. The instruction panel below is drawn only
        // once, until tutorialRedraw is re-armed by the left soft key.
        g.setClip(0, 0, 176, 103);
        g.setColor(0);
        g.fillRect(0, 0, 176, 103);
        if (tutorialRedraw == 1) {
        
        	g.setFont(font);
            // fillScreen also resets the clip to the full screen, so the panel below y 103 can be
            // drawn.
            fillScreen(0);
            drawRect(0xffffff, 5, 118, 166, 66, (byte)0);
            drawRect(0x684858, 6, 119, 164, 64, (byte)0);
            drawRect(0x837053, 8, 121, 161, 61, (byte)1);
            g.setColor(0xffffff);
            g.drawString("前移:方向右键", 18, 121, Graphics.TOP | Graphics.LEFT);
            g.drawString("后退:方向左键", 18, 135, Graphics.TOP | Graphics.LEFT);
            g.drawString("跳跃:方向上键", 18, 151, Graphics.TOP | Graphics.LEFT);
            g.drawString("攻击:确认键", 18, 166, Graphics.TOP | Graphics.LEFT);
            g.drawString("跳过", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            tutorialRedraw = 0; //绘制过后就置0
        }

        if ((keyState & 32768) != 0) {
            tutorialRedraw = 1;
            gotoState((byte)11);//转场到关卡介绍
        }
    }
    
    public void shakeTransition() {
        if(transitioning) {
            // Each row offset is 159 + nextInt() % 40, which ranges 120 to 198 because the
            // remainder keeps nextInt's sign.
            for(int i = 0; i < 208; i++) {
                shakeOffsets[i] = 159+random.nextInt()%40;
            }
            shakeCount = 0;
            // Ten blocking repaints about 10 ms apart plus paint time; from shakeCount 6 the
            // target screen is drawn under the stripes, then state switches and the transition
            // flags reset for the next gotoState.
            while(shakeCount < 10) {
                if(shakeCount == 6) {
                    transitionState = pendingState;
                }
                repaint();
                this.serviceRepaints();
                sleep(10L);
                shakeCount++;
            }
            state = pendingState;
            transitionState = 0;
            transitionReady = 1;
            transitioning = false;
        }
    }
    
    public void drawStripes(Graphics targetGraphic, byte stripeType) {
        if(transitioning) {
            targetGraphic.setClip(0, 0, 176, 208);
            
            // One black line per index 0 to 207: styles 0 and 1 draw rows, 2 and 3 columns, where
            // indices past 175 fall off screen. Lines slide with shakeCount: for style 1, offset
            // 160 at shakeCount 3 starts near 160 - 174 = -14 with width near 352, covering the
            // row; at shakeCount 9 it starts near -362 and ends near -10, off screen.
            for(int i = 0; i < 208; i++) {
                targetGraphic.setColor(0);

                switch(stripeType){
                
                    case 0:
                        targetGraphic.fillRect(-(shakeOffsets[i]+random.nextInt()%10-35*shakeCount), i, 264+random.nextInt()%50, 1);
                        break;
                        
                    case 1:
                        targetGraphic.fillRect((shakeOffsets[i]+random.nextInt()%10-58*shakeCount), i, 352+random.nextInt()%50, 1);
                        break;
                        
                    case 2:
                        targetGraphic.fillRect(i, shakeOffsets[i]+random.nextInt()%10-58*shakeCount, 1, 352+random.nextInt()%50);
                        break;
                        
                    case 3:
                        targetGraphic.fillRect(i, -(shakeOffsets[i]+random.nextInt()%10-58*shakeCount), 1, 264+random.nextInt()%50);
                        break;                                         
                }
            }
        }
    }
   
    // 用 keyTable 还原图片文件头尾后创建图片
    public Image loadEncryptedImage(String filename) {
    	
    	InputStream stream = filename.getClass().getResourceAsStream(filename); 
        
    	// The resource is read with one call into a fixed 7581-byte buffer, so it must fit there;
    	// the same 16 leading and 8 trailing bytes as in decodeImage are then overwritten from
    	// keyTable before the image is built from the bytes read.
    	byte[] buffer = new byte[7581];
    	
        if (stream == null) {	        	
            return null;
        } else {
            try {
                int len = stream.read(buffer);
                stream.close();
               
				for (int i = 0; i < 16; i+=4) {
					buffer[i] = keyTable[i];
					buffer[i + 1] = keyTable[i + 1];
					buffer[i + 2] = keyTable[i + 2];
					buffer[ i + 3] = keyTable[i + 3];
				}
				int n = 0;
				for (int i = len - 1; i > len - 8; i-=4) {					
								
                    buffer[i] = keyTable[23 - n];
                    buffer[i-1] = keyTable[22 - n];
                    buffer[i-2] = keyTable[21 - n];
                    buffer[i-3] = keyTable[20 - n];
                    
                    n+=4;
                }     
                
                return Image.createImage(buffer, 0, len);
                
            } catch (Exception e) {
                System.out.println("err");
                return null;
            }	
        }
    }
    
    public Image decodeImage(byte[] encryptedData) {
    	
        // Works on a copy, so the caller's array is unchanged. The input needs at least 16 bytes
        // and keyTable at least 24 entries; otherwise the exception is caught and null is
        // returned.
        System.gc();

        int len;
        int ii;
        int byteIndex;
        len = encryptedData.length;  // 读取长度        
        try { 
            byte[] buffer = new byte[len]; //缓冲区
            System.arraycopy(encryptedData, 0, buffer, 0, len);
            
            for (ii = 0; ii < 16; ii+=4) {
            	buffer[ii] = keyTable[ii];
            	buffer[ii+1] = keyTable[ii+1];
            	buffer[ii+2] = keyTable[ii+2];
            	buffer[ii+3] = keyTable[ii+3];
            }
            
    		byteIndex = 0;
			// Two passes: ii = len - 1 fills bytes len - 4 to len - 1 from keyTable 20 to 23, then
			// ii = len - 5 fills len - 8 to len - 5 from 16 to 19; ii = len - 9 fails the test.
			for (ii = len-1; ii > len-8; ii-=4) {
				buffer[ii] = keyTable[23 - byteIndex];
				buffer[ii-1] = keyTable[22 - byteIndex];
				buffer[ii-2] = keyTable[21 - byteIndex];
				buffer[ii-3] = keyTable[20 - byteIndex];
				
				byteIndex += 4;
			}
                   
            return Image.createImage(buffer, 0, len);
            
        } catch (Exception e) {
            System.out.println("err");
            return null;
        }  
    }
    
    /*****************装载图片结束************************/
	
	public void drawOptions(){
		
		fillScreen(0);
		graphics.setColor(0xffffff);
		graphics.drawString("声音:", 55, 108, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(soundLabel, 95, 108, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("按左右键修改声音状态", 88, 168, Graphics.HCENTER | Graphics.TOP);
		
		graphics.setClip(0, 194, 176, 13);
        graphics.drawImage(buttonImage, 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
		
		// toggleSound runs first for any key and clears keyState when it acts, so left or right
		// flip the setting; the right soft key then returns to the main menu directly after the
		// music call that matches the setting.
		if(keyState != 0){
			
			toggleSound();
			
			if ((keyState & 65536) != 0) { //右软键				
				
				if(soundState.equals("On")) {
					
					playMusic(1);
				} else{
					playMusic(0);
				}
					
				state = 2;
		        keyState &= 0; 
				return;
			}
		}
		
	}
	
	String soundState = "On";
	String soundLabel = "开启";
	public void toggleSound(){
		
		// soundState and soundLabel flip together; drawOptions compares soundState and shows
		// soundLabel.
		if( (keyState & 4112) != 0 || (keyState & 8256) != 0){
			
			if(soundState.equals("On")) {
				soundState = "Off";
				soundLabel = "关闭";
			} else {
				soundState = "On";
				soundLabel = "开启";
			}
		keyState &= 0;		
		}
	}
	
}
