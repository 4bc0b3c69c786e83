/*
 * Drives the menus, dialogs and loading page around the map view of a phone game, plus a networked
 * stone trial. The canvas passes key codes to handleKey and calls paint once per frame; both
 * switch on the shared state byte. setState is the usual way into a page: it resets cursor, scroll
 * offset, frame counter and pageDrawn and, when asked, loads frame sprites, title art and the
 * saved game from the record store. Pages that use pageDrawn draw their static parts once and
 * afterwards repaint only the regions that change. The trial passes through states 21 to 26: run()
 * on a worker thread posts requestUrl, splits the reply on '|' and opens the next form, and
 * commandAction reads that form and starts the next request.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
* 游戏界面控制
*/
public final class GameScreen implements Runnable, CommandListener {
    /**游戏主类实例*/
	public MainGameCanvas game;
    /**全局图形句柄*/
	public Graphics graphics;
	
    /**
     * Pixels of the 80x16 border image built in the constructor; like the other tile arrays here,
     * the code reads its last two entries as width and height, and drawPanel uses the entry before
     * last as the source width.
     */
    public short[] buttonTiles = null;
	/**
	 * Frame corner sprite that drawFrame draws on every dialog, so it must be non-null there;
	 * setState loads it whenever load is true and returnToMap releases it.
	 */
	public short[] spriteSheetA = null;
	/**
	 * A 64x11 copy of spriteSheetA, redrawn through drawRotatedPixels with mode value 4 right
	 * after spriteSheetA is loaded; drawFrame alternates the two around the border.
	 */
	public short[] spriteSheetB = null;
	/**
	 * Splash logo pixels, loaded only when the title animation will play from the start, and
	 * released at frame 95 or when a key skips the splash.
	 */
	public short[] splashTiles = null;
	/**
	 * Pixels of the panel that slides in and stays during splash frames 60 to 94; freed together
	 * with splashTiles.
	 */
	public short[] panelTiles = null;
	/**
	 * Held only long enough to be drawn into backBuffer at (4,4) in setState, then set back to
	 * null.
	 */
	public short[] bannerTiles = null;
	/**
	 * Like bannerTiles, drawn once into backBuffer at (55,62) and released right away.
	 */
	public short[] overlayTiles = null;
	/**
	 * Side sprites that bob beside the title menu; released at loading step 0 when the map view is
	 * created.
	 */
	public short[] bottomTiles = null;

    /**当前主状态*/
	public byte state;
	/**
	 * 128x128 composite of banner and overlay, built once in setState so the title menu draws one
	 * image per frame instead of two tile arrays; dropped at loading step 0.
	 */
	public Image backBuffer = null;
	/**
	 * Lines drawn during the splash fade, one every 14 pixels from y 70, in a grey that brightens
	 * each frame.
	 */
	public String[] fadeLines = null;
	/**
	 * Title menu captions, indexed by cursor 0 to 3.
	 */
	public String[] titles = null;
	
    /**
     * Caption per item type 0 to 4 placed before the itemBonusA value on the equipment pages.
     */
    public String[] statLabels = null;
	/**
	 * Second caption per item type, placed before the itemBonusB value.
	 */
	public String[] statUnits = null;
	/**
	 * Type caption per item type 0 to 4, shown at the left of each inventory row.
	 */
	public String[] itemTypeNames = null;
	/**
	 * Captions for the five rows of the slot page, in the row order that slotTypes maps.
	 */
	public String[] slotNames = null;
	/**
	 * Three strings per skill: the name at cursor*3, then the texts placed before and after the
	 * level value at cursor*3+1 and cursor*3+2.
	 */
	public String[] skillTexts = null;
	
    /**
     * Maps a slot-page row to an item type, which is also the index into game.equipped; row 1
     * holds type 4, the type of ids 81 and up, and rows 2 to 4 hold types 2, 3 and 1.
     */
    public byte[] slotTypes = {0,4,2,3,1};
	
    /**
     * Four blocks of 20 entries, one per skill, laid out as the comment in handleKey describes.
     * For the first skill at level 0 an upgrade needs level costTable[0]=3 and costs
     * costTable[5]=500; at level 4 it needs 40 and costs 10000.
     */
    public short[] costTable = {3,10,20,30,40,500,2000,4500,
    	7000,10000,20,40,80,120,250,20,50,100,150,300,
    	5,12,24,33,42,500,2500,5000,8000,12000,
    	10,20,30,60,80,15,30,50,70,90,
    	8,15,27,36,45,500,3000,6000,9000,15000,
    	5,10,20,30,40,10,25,40,50,65,
    	5,13,18,25,40,300,1000,3000,5000,10000};
	/**
	 * Per item id 0 to 120, read from item.bin in the constructor: first bonus value, second bonus
	 * value and required level. An empty slot holds id 0, so item 0's entries are the ones
	 * subtracted when comparing against an empty slot.
	 */
	public byte[] itemBonusA = null;
	public short[] itemBonusB = null;
	/**
	 * Required level, checked against game.level before equipping; it also sets the sale price at
	 * 40 per level.
	 */
	public byte[] itemLevels = null;
	
    /**
     * Splash and title timeline, advanced once per paint in state 1; setState can preset it from
     * its selectedSlot argument.
     */
    public int frameCounter;
	/**
	 * Highlighted row on menu pages; in state 11 it is instead the loading step, which drawFrame
	 * also turns into the progress bar width.
	 */
	private byte cursor;
	/**
	 * Slot-page row being refilled while swapMode is on; the title menu also stores its cursor
	 * here before opening help so it can be restored.
	 */
	public byte selectedSlot = 0;
	/**
	 * Inventory index shown in the top row of the equipment list; row r shows item
	 * (scrollOffset+r) modulo the inventory size.
	 */
	public byte scrollOffset = 0;
	/**
	 * Set when the list was opened from the slot page to pick a replacement item.
	 */
	public boolean swapMode;
	/**
	 * Set when the list was opened from the shop to sell items.
	 */
	public boolean sellMode;
	/**
	 * Waiting for the second fire press that discards the highlighted item.
	 */
	public boolean discardMode;
	/**
	 * Waiting for the second fire press that sells the highlighted item.
	 */
	public boolean confirmMode;
	/**
	 * Makes the loading page draw a progress bar instead of loadingText.
	 */
	public boolean showLoadingBar;
	/**
	 * True once a page's static parts are drawn; clearing it makes the next paint redraw the whole
	 * page.
	 */
	public boolean pageDrawn;
	public String loadingText = null;
    /**屏幕中心坐标X*/
	public int centerX;
	
	/**
	 * Single form reused across the trial steps; showForm empties and refills it.
	 */
	public Form form = null;
	public TextField inputField = null;
	public ChoiceGroup areaChoice = null;
	public ChoiceGroup serverChoice = null;
	/**
	 * Item name from a successful trial reply, or null after a failed one.
	 */
	public String resultText = null;
	public String[] areaNames = null;
	public String[] serverNames = null;
	/**
	 * Area, server group and role chosen in the forms; they are kept after the first trial, so
	 * later trials reuse them.
	 */
	public String areaId = null;
	public String groupId = null;
	public String roleId = null;
	/**
	 * Full request text that run() posts as the body of its request.
	 */
	public String requestUrl = null;
	/**
	 * Set after the first trial reply, so later trials go straight to state 26 without the forms.
	 */
	public boolean validated;
	/**
	 * Chooses whether a freshly built map starts in screen state 50 or 1 in returnToMap.
	 */
	public boolean newGame;
	/**
	 * Set only once the saved game has been read completely in setState.
	 */
	public boolean saveFound;
	
    /**
     * Thread that runs run(); a new one is started for each request.
     */
    public Thread worker = null;
	/**
	 * Keeps run() looping; the code that starts a request sets it before starting the worker, and
	 * run() clears it after handling a reply.
	 */
	public boolean running;
	/**
     * 构造方法
     * @param g1 游戏主类实例
     */
	public GameScreen(MainGameCanvas g1) {
		pageDrawn=false;
        game= g1;//游戏主类实例
        //全局图形句柄
		graphics= game.gfx;
        //屏幕中心坐标X
		centerX= MainGameCanvas.screenWidth/2;
        //相应属性数量，装备及等级
        itemBonusA = new byte[121];
		itemBonusB = new short[121];
        itemLevels = new byte[121];
		
		//初始化这些值
        try{
            // Sprite 1 supplies the border art; its pixels are read out so slices can be copied
            // into a wider image.
            short[] arr = MainGameCanvas.grabPixels(game.loadSprite((byte)1,(byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
			
			Image img;
			// The fill colour has a zero alpha byte, so the new image starts fully transparent.
			img =  DirectUtils.createImage(80, 16, 0xffffff);
			
            Graphics g = img.getGraphics();
            // The first 32 columns of the source go to the left edge of the new image.
            MainGameCanvas.drawRotatedPixels(0,0,32,16,0,0,32,6,arr,g,DirectGraphics.TYPE_USHORT_4444_ARGB);
            int outerIndex = 32;
			// Copies a 16-pixel slice at x 32, 48 and 64, stretching the border to 80 pixels wide.
			while(outerIndex < 80){
                MainGameCanvas.drawRotatedPixels(outerIndex,0,16,16,16,0,32,6,arr,g,DirectGraphics.TYPE_USHORT_4444_ARGB);
                outerIndex += 16;
            }
            buttonTiles = MainGameCanvas.grabPixels(img,DirectGraphics.TYPE_USHORT_4444_ARGB);
			
            int itemBonusAIndex = 0;
            // item.bin holds 121 records of four bytes each, read as a byte, a short and a byte; a
            // short file throws out of the loop into the catch, leaving later ids at zero.
            InputStream r1 = this.getClass().getResourceAsStream("/item.bin");
            DataInputStream ds = new DataInputStream(r1);
            while(itemBonusAIndex<=120){
                itemBonusA[itemBonusAIndex]=ds.readByte();
                itemBonusB[itemBonusAIndex]=ds.readShort();
                itemLevels[itemBonusAIndex]=ds.readByte();
                itemBonusAIndex++;
            }
            ds.close();
        }catch(Exception e){
        }
	}
    /**
     * 按键事件处理
     * @param key 按键事件
     */
	final public void handleKey(int key) {
        switch (state){
            case 1: //机标动画中
                //如果没有播放完成，则直接跳到菜单
                if(frameCounter < 100){
                    fadeLines=null;
                    panelTiles=null;
                    splashTiles=null;
                    frameCounter=100;
                    break;
                }
                switch (key){
                                      
                case -5://fire
                case -6://left soft key
                    // Rows: 0 starts a new game, asking first when a save exists; 1 enters the
                    // loading page with newGame false and the progress bar; 2 opens help; 3 exits
                    // the MIDlet.
                    switch(cursor){
                    case 0:
                        if(saveFound){
                            setState((byte)2, (byte)0, true);
                        }else{
                            game.gameplayScreen = null;
                            loadingText = game.texts[15];
                            setState((byte)11, (byte)0, true);
                            newGame = true;
                        }
                        break;
                    case 1:
                        newGame = false;
                        showLoadingBar = true;
                        game.gameplayScreen = null;
                        setState((byte)11, (byte)0, true);
                        break;
                    case 2:
                        // Remembered so that closing help puts the title cursor back on this row.
                        selectedSlot=cursor;
                        setState((byte)3, (byte)0, true);
                        break;
                    case 3:
                        game.midlet.notifyDestroyed();
                    }
                    break;
                                       
                
                case -3: //left
                case -4: //right
                    // Without a save, row 1 is skipped: right from row 0 first steps to 1 and
                    // moveCursor adds one more, landing on 2; left from row 2 steps to 1 and
                    // moveCursor's +3 modulo 4 lands on 0.
                    if(!saveFound && cursor==0 && key == -4) cursor++;
                    if(!saveFound && cursor==2 && key == -3) cursor--;
                    moveCursor(key, 4);
                    break;
                }
                
                break;
                
            case 2://确认重新开始
                switch(key){
                case -5: //fire
                case -6: //left soft key
                    try{
                        // The stored game is removed and all four reset flags are passed before
                        // the new game is built on the loading page.
                        RecordStore.deleteRecordStore("wool");
                        game.resetGame(true,true,true,true);
                    }catch(Exception e){}
                    loadingText=game.texts[15];
                    game.gameplayScreen=null;
                    setState((byte)11,(byte)0,true);
                    newGame=true;
                    showLoadingBar=false;
                    break;
                
                case -7: //right soft key
                    // load is false because the title assets are still held; frameCounter 100 puts
                    // paint straight into the title menu loop instead of the splash.
                    setState((byte)1,(byte)0,false);
                    frameCounter=100;
                    break;
                }
                break;
                
            case 8: //hp
            case 10: //任务信息
                switch(key){

                case -7: //right soft key
                    returnToMap();
                    break;

                 }
                 break;
                
            case 6: //装备栏
                switch(key){
                    case -5://fire
                    case -6://left soft key
                        if(swapMode){ //更换模式
                            if(game.inventory.size()>0){ //有物品
                            //根据选中的物品，获取是属于那种（武器，披肩等基本类型）
                                byte oper = ((Byte)game.inventory.elementAt((scrollOffset+cursor)%game.inventory.size())).byteValue();
                                byte type = oper>100 ? 4 : (byte)((oper-1)/20);
                                //是否符合当前位置的类型（武器位置只能换武器）
                                if(type==slotTypes[selectedSlot]&&itemLevels[oper]<=game.level) //user has a high enough level to use this item
                                { //可以更换
                                    // The previous item is re-inserted at the front of the
                                    // inventory so it shows as the first row; id 0 marks an empty
                                    // slot and adds nothing.
                                    byte current = game.equipped[slotTypes[selectedSlot]]; //保存当前装备
                                    game.equipped[slotTypes[selectedSlot]] = oper; //新装备
                                    game.inventory.removeElementAt((scrollOffset+cursor)%game.inventory.size()); //删除选中的物品
                                    if(current!=0){ //有当前装备
                                        game.inventory.insertElementAt(new Byte(current),0); //添加当前装备到队列
                                    }
                                    // state is set directly instead of through setState so the
                                    // cursor can return to the same slot row; pageDrawn false
                                    // forces a full redraw of the slot page.
                                    pageDrawn=false;
                                    state=7; //选择装备位置
                                    cursor=selectedSlot;
                                    swapMode=false;
                                }
                            }
                        }else if(confirmMode || discardMode){
                            if(confirmMode){
                                // Sale price is the item's required level times 40, the same
                                // figure the sell page shows; level 12 gives 480.
                                game.money+=itemLevels[((Byte)game.inventory.elementAt((scrollOffset+cursor)%game.inventory.size())).byteValue()]*40;
                                confirmMode=false;
                            }else{ //丢弃
                                discardMode=false;
                            }

                            
                            // The index is taken before cursor and scroll are adjusted. Afterwards
                            // the window is pulled back so it stays filled: on the first page with
                            // the last item highlighted the cursor moves up one, and when scrolled
                            // with the window ending at the last item, e.g. 7 items at offset 2,
                            // the offset drops to 1.
                            int arrIndex = (scrollOffset+cursor)%game.inventory.size();
                            if(scrollOffset==0){
                                if(cursor>0 && cursor+1 == game.inventory.size()) cursor--;
                            }else{
                                if(scrollOffset+5 == game.inventory.size()) scrollOffset--;
                            }
                            game.inventory.removeElementAt(arrIndex);
                            pageDrawn=false;
                            
                        }else if(game.inventory.size()>0){
                            // The first fire only raises the prompt; the second press takes the
                            // branch above and acts.
                            if(sellMode){ //卖出
                                confirmMode=true;
                            }else{ //丢此物品
                                discardMode=true;
                            }
                            pageDrawn=false;
                        }
                        break;
                        
                        
                    case -2: //down
                    case -1: //up
                        // With fewer than two items or a prompt open, up and down do nothing.
                        if(game.inventory.size()>1 && !discardMode && !confirmMode) moveCursor(key, 5);
                        break;
                
                    case -7: //return to map
                        // The right soft key unwinds one level: swap returns to the slot page, an
                        // open prompt closes, sell mode returns to the shop menu, and only the
                        // plain inventory goes back to the map.
                        if(swapMode){
                            pageDrawn=false;
                            state=7;
                            cursor=selectedSlot;
                            swapMode=false;
                            break;
                        }else if(discardMode){ //在丢弃物品提示框
                            discardMode=false;
                            pageDrawn=false;
                            break;
                        }else if(confirmMode){
                            confirmMode=false;
                            pageDrawn=false;
                            break;
                        }else if(sellMode){
                            sellMode=false;
                            setState((byte)18,(byte)0,false);
                        }else{
                            returnToMap();
                        }
                        break;

                }
                 break;
                
            case 7: //选择装备位置
                switch(key){

                case -5://fire
                case -6://left soft key
                    // setState resets cursor and scrollOffset to 0, so the item list opens at its
                    // top while selectedSlot keeps the slot row.
                    swapMode=true;
                    selectedSlot=cursor;
                    setState((byte)6,(byte)0,false);
                    break;
                    

                case -7: //return to map
                    game.resetGame(false,false,true,false);
                    returnToMap();
                    break;

                case -2: //down
                case -1: //up
                    moveCursor(key, 5);
                    break;


                 }
                 break;
                
            case 9:
                switch(key){
                
                case -5://fire
                case -6://left soft key
                    // Selecting the already active skill clears it; activeSkill holds row+1, so 0
                    // means none.
                    if(game.activeSkill == cursor+1){
                        game.activeSkill=0; //deselect
                    }else if(cursor<3){ //the fourth skill is passive: it has no effect or cost to set
                        game.activeSkill=(byte)(cursor+1);
                    }
                    break;
                
                case -7:
                    // The active skill's bonus and cost are fixed only when leaving this page,
                    // from its current level: activeSkill 2 at level 2 reads indices 31 and 36,
                    // giving 20 and 30.
                    if(game.activeSkill>0){
                        // Skill costTable layout: 20 entries per skill starting at skill*20.
                        // Offsets 0-4 are level needs, 5-9 money costs, 10-14 skillBonus values and
                        // 15-19 skillCost values, each indexed by level.
                        game.skillBonus=costTable[10+(game.activeSkill-1)*20+game.skillLevels[game.activeSkill-1]-1];
                        game.skillCost=costTable[15+(game.activeSkill-1)*20+game.skillLevels[game.activeSkill-1]-1];
                    }
                    returnToMap();
                    break;
                
                case -2: //down
                case -1: //up
                    // Repeats the move until it lands on a learned skill, so rows with level 0 are
                    // never highlighted; setState applies the same skip on entry.
                    do{
                        moveCursor(key,4);
                    }while(game.skillLevels[cursor]==0);
                    break;
                    
                }
                break;

            case 20:
                switch(key){

                case -5://fire
                case -6://left soft key
                    // Needs at least one stone. The first trial starts with the area list request;
                    // once validated, the stored area, group and role go straight into the
                    // validation request. Either way run() on the new worker thread sends
                    // requestUrl.
                    if(game.stones>0){
                        if(!validated){ //没有进入到游戏登录阶段
                            setState((byte)21,(byte)0,false);
                            requestUrl="http://game.example:3734/legendlite1/GetAreaList.asp";
                        }else if(validated && game.stones>0){
                            setState((byte)26,(byte)0,false);
                            // queryValue escapes the typed role name before it is placed in the
                            // request.
                            requestUrl=new StringBuffer().append("http://game.example:3734/legendlite1/ValiProp.asp?GameArea=").append(areaId).append("&GameGroup=").append(groupId).append("&GameRole=").append(queryValue(roleId)).append("&IsUTF8=111").toString();
                        }
                        running=true;
                        worker = new Thread(this); //处理连接请求
                        worker.start();

                    }
                    break;

                case -7: //right soft key
                    // Leaving clears all trial data, so the next visit starts again from the area
                    // list.
                    form=null;
                    inputField=null;
                    areaChoice=null;
                    serverChoice=null;
                    resultText=null;
                    areaNames=null;
                    serverNames=null;
                    areaId=null;
                    groupId=null;
                    roleId=null;
                    requestUrl=null;
                    validated=false;
                    // The map's dialog flags are reset before returnToMap, the same as on the shop
                    // pages.
                    game.gameplayScreen.screenState=1;
                    game.gameplayScreen.dialogShowing=false;
                    returnToMap();
                    break;

                }
                break;

            case 19:
                switch(key){
                    
                case -5://fire
                case -6://left soft key
                    // An upgrade needs a high enough level, enough money for the cost, and
                    // a level below the maximum of 5.
                    if(game.level>=costTable[cursor*20+game.skillLevels[cursor]] && game.money>=costTable[20*cursor+5+game.skillLevels[cursor]] && game.skillLevels[cursor]<5){
                        game.money-=costTable[20*cursor+5+game.skillLevels[cursor]];
                        game.skillLevels[cursor]++;
                        pageDrawn=false;
                    }
                    break;

                case -7:
                    game.gameplayScreen.screenState=1;
                    game.gameplayScreen.dialogShowing=false;
                    returnToMap();
                    break;
                    
                case -2: //down
                case -1: //up
                    moveCursor(key,4);
                    break;
                    
                }
                break;

            case 14:
                switch(key){
                    
                case -5://fire
                case -6://left soft key
                    // Even cursor rows raise hpPotions and odd rows raise mpPotions. Rows 0-1 give
                    // +1 for 100 and rows 2-3 give +10 for 1000. A count may not go above 99.
                    if(game.money>=(100+cursor/2*900) && !(cursor%2==0 && game.hpPotions+cursor/2*9+1>99) && !(cursor%2==1 && game.mpPotions+cursor/2*9+1>99)){
                        if(cursor%2==0){
                            game.hpPotions+=cursor/2*9+1;
                        }else{
                            game.mpPotions+=cursor/2*9+1;
                        }
                        game.money-=(100+cursor/2*900);
                        // Tells the map screen to refresh its number display.
                        game.gameplayScreen.needsNumberRedraw=true;
                    }
                    break;

                case -7:
                    setState((byte)18,(byte)0,false);
                    break;
                    
                case -2: //down
                case -1: //up
                    moveCursor(key,4);
                    break;
                    
                }
                break;

            case 18:
                switch(key){
                    
                case -5://fire
                case -6://left soft key
                    // Row 0 opens the potion shop; row 1 opens the inventory list in sell mode.
                    if(cursor==0){
                        setState((byte)14,(byte)0,false);
                    }else{
                        setState((byte)6,(byte)0,false);
                        sellMode=true;
                    }
                    break;

                case -7:
                    game.gameplayScreen.screenState=1;
                    game.gameplayScreen.dialogShowing=false;
                    returnToMap();
                    break;
                    
                case -2: //down
                case -1: //up
                    moveCursor(key,2);
                    break;
                    
                }
                break;

            case 4: //help feature
            case 3: //help feature
                
                switch(key){

                case -7: //quit to menu
                    // Help opened from the map (state 4) returns there; from the title (state 3)
                    // it restores the title cursor saved in selectedSlot and sets frameCounter 100
                    // to skip the splash.
                    if(state==4){
                        returnToMap();
                    }else{
                        setState((byte)1,selectedSlot,false);
                        frameCounter=100;
                    }
                    break;
                    
                // moveCursor treats fire and the left soft key as forward, so they turn pages like
                // down; up wraps from the first to the eighth page.
                case -1: //up
                case -2: //down
                case -5: //fire
                    case -6: //left soft key
                        moveCursor(key,8);
                        break;
                }
                break;

                         
        }
        
          
    }

    /**
     * Frees this screen's frame sprites and help text, prepares the map screen and hands control
     * to it by setting game.screenState to 1. A map screenState of 0 becomes 50 for a new game and
     * 1 otherwise. Only when coming from the loading page into map state 1 is a pending event
     * turned into a dialog, a refill, or the map name message.
     */
    private void returnToMap(){
        spriteSheetA=null;
        spriteSheetB=null;
        game.helpLines=null;
        // Collection is requested right after the sprites are dropped and before the 128*200 map
        // buffer may be allocated.
        System.gc();
        game.gameplayScreen.scrollState=-2;
        // The map buffer is allocated only when it is absent.
        if(game.gameplayScreen.screenBuffer==null) game.gameplayScreen.screenBuffer=new short[128*200];
        game.gameplayScreen.dialogDrawn=false;
        if(game.gameplayScreen.screenState==0){
            if(newGame){
                game.gameplayScreen.screenState=50;
            }else{
                game.gameplayScreen.screenState=1;
            }
        }
        if(game.gameplayScreen.screenState==1 && state==11){
            // Events 1 to 9 open a dialog, id 12 for event 3 and 10 for the others, with the
            // speaker name from texts[0].
            if(game.gameplayScreen.pendingEvent>0 && game.gameplayScreen.pendingEvent<10){
                game.gameplayScreen.textIndex=22;
                game.gameplayScreen.repeatCount=1;
                if(game.gameplayScreen.pendingEvent==3){
                    game.gameplayScreen.dialogId=12;
                }else{
                    game.gameplayScreen.dialogId=10;
                }
                game.gameplayScreen.pendingEvent=0;
                game.gameplayScreen.screenState=11;
                game.gameplayScreen.npcName=game.texts[0];
                game.gameplayScreen.timer=8;
            }else{
                // Events 10 and above refill hp and mp and face the hero down; they and the
                // no-event case then queue the map name as a message.
                if(game.gameplayScreen.pendingEvent>=10){
                    game.gameplayScreen.pendingEvent=0;
                    game.hp=game.maxHp;
                    game.mp=game.maxMp;
                    game.moveDir=3;
                }
                game.gameplayScreen.screenState=1;
                game.gameplayScreen.timer=10;
                game.gameplayScreen.messageQueue.addElement(game.gameplayScreen.mapName);
            }
        }
        game.screenState=1;
    }
    
    /**
     * Shows the trial form for a stage. The form is built once with Back and OK commands and
     * afterwards emptied and refilled; state is set to stage before choosing content: 25 gets the
     * role text field, 22 the area choice and 24 the server choice, which run() must have built
     * first. The form replaces the canvas until commandAction switches back.
     */
    private void showForm(byte stage){
        if(form!=null){
            while(0<form.size()) form.delete(0);
        }else{
            form= new Form(game.texts[23]);
            form.addCommand(new Command(game.texts[21], Command.BACK, 1));
            form.addCommand(new Command(game.texts[20], Command.OK, 1));
        }
        state=stage;
        if(state==25){ //补充连接信息
            // A new text field of up to 20 characters each time, so the role entry starts empty
            // when the page reopens.
            inputField= new TextField("",null,20,TextField.ANY);
            form.append(game.texts[34]);
            form.append(inputField);
        }else if(state==22){
            form.append(areaChoice);
        }else if(state==24){
            form.append(serverChoice);
        }
        form.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(form);
    }

	/**
     * 设置屏幕主状态
     * @param lstate 状态值
	 * @param selectedSlot 初始光标位置，大于10时作为动画起始帧
	 * @param load 是否加载图形资源
     */
	public final void setState(byte lstate, byte selectedSlot, boolean load){
	
        state= lstate;
		pageDrawn=false;
		cursor=selectedSlot;
		frameCounter=0;
		scrollOffset=0;
                
        if(game.helpLines==null && (state == 4 || state == 3)) game.helpLines = game.loadStrings(true,3);
	   
		if(lstate==9){
            while(game.skillLevels[cursor]==0) cursor++;
        }

		if(load){
            // Frame sprites are reloaded on every load, since returnToMap releases them.
            spriteSheetA=MainGameCanvas.grabPixels(game.loadSprite((byte)2, (byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
            Image img;
			img =  DirectUtils.createImage(64, 11, 0xffffff);
			
            Graphics g = img.getGraphics();
            MainGameCanvas.drawRotatedPixels(0,0,64,11,0,0,64,4,spriteSheetA,g,DirectGraphics.TYPE_USHORT_4444_ARGB);
            spriteSheetB=MainGameCanvas.grabPixels(img,DirectGraphics.TYPE_USHORT_4444_ARGB);
            if(state == 1){
				// A selectedSlot above 10 is a starting frame, such as 100 to open the title menu
				// directly, and the splash art is then not loaded; otherwise the animation plays
				// from frame 0 with logo and panel loaded.
				if(selectedSlot>10){
                    cursor= 0;
                    frameCounter = selectedSlot;
                }else{
                    //内容压缩图形
                    splashTiles=MainGameCanvas.grabPixels(game.loadSprite((byte)10, (byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
                    panelTiles=MainGameCanvas.grabPixels(game.loadSprite((byte)5, (byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                bottomTiles=MainGameCanvas.grabPixels(game.loadSprite((byte)3, (byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
                
				//临时存放游戏界面文字数据
				backBuffer= DirectUtils.createImage(128, 128, 0);
				bannerTiles=MainGameCanvas.grabPixels(game.loadSprite((byte)18, (byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
				MainGameCanvas.drawRotatedPixels(4,4,bannerTiles[bannerTiles.length-2],bannerTiles[bannerTiles.length-1],0,0,bannerTiles[bannerTiles.length-2],6, bannerTiles, backBuffer.getGraphics(),DirectGraphics.TYPE_USHORT_4444_ARGB);
                bannerTiles=null;
                overlayTiles=MainGameCanvas.grabPixels(game.loadSprite((byte)17, (byte)0),DirectGraphics.TYPE_USHORT_4444_ARGB);
				MainGameCanvas.drawRotatedPixels(55,62,overlayTiles[overlayTiles.length-2],overlayTiles[overlayTiles.length-1],0,0,overlayTiles[overlayTiles.length-2],6, overlayTiles, backBuffer.getGraphics(),DirectGraphics.TYPE_USHORT_4444_ARGB);
                overlayTiles=null;
				
				// New containers are made before reading, so loaded items are not added to an
				// earlier inventory.
				game.inventory=new Vector<Byte>(30);
				game.equipped= new byte[5]; //保存各装备位置的物品编号
                game.skillLevels=new byte[4];
               try{ //加载之前游戏记录
                   RecordStore wool=null;
                   DataInputStream ds=null;
                   ByteArrayInputStream bais=null;
					//打开rms存档wool
                    wool=RecordStore.openRecordStore("wool",false);
                    bais = new ByteArrayInputStream(wool.getRecord(1));//第1条记录
                    ds = new DataInputStream(bais);
                    // Record 1 layout, in read order: eight bytes, a boolean, four ints for exp,
                    // money, hp and mp, an item count followed by that many item ids, five
                    // equipped ids and four skill levels. Whatever writes the save must use the
                    // same order.
                    game.level=ds.readByte();
                    game.rank=ds.readByte();
                    game.hpPotions=ds.readByte();
                    game.mpPotions=ds.readByte();
                    game.stones=ds.readByte();
                    game.killCount=ds.readByte();
                    game.questIndex=ds.readByte();
                    game.activeSkill=ds.readByte();
                    game.goalMet=ds.readBoolean(); //当前目标是否已完成 true :完成
                    game.exp=ds.readInt();
                    game.money=ds.readInt();
                    int loadedHp=ds.readInt();
                    int loadedMp=ds.readInt();
                    byte num=ds.readByte(); //装备数量
                    for(int i=0; i<num; i++){
                        game.inventory.addElement(new Byte(ds.readByte()));
                    }
                    for(int i=0; i<5; i++){
                        game.equipped[i]=ds.readByte();
                    }
                   for(int i=0;i<4;i++){
                        game.skillLevels[i]=ds.readByte();
                   }
                   ds.close();
                   bais.close();
                   wool.closeRecordStore();
                   // questCodes packs the stage as decimal digits: stageNo, goalType (2 digits),
                   // goalTarget (3 digits), goalCount (2 digits). For example 10200305 gives
                   // goalCount 5, goalTarget 3, goalType 2, stageNo 1.
                   if(game.questIndex<60){
                        int result=game.questCodes[game.questIndex]; //游戏关卡表
                        game.goalCount=(byte)(result%100);
                        result/=100;
                        game.goalTarget=(byte)(result%1000);
                        result/=1000;
                        game.goalType=(byte)(result%100);
                        result/=100;
                        game.stageNo=(byte)(result);
                   }
                   game.moveDir=3; //主角面朝下
                    if(game.activeSkill>0){
                        // Same lookup as when leaving the skill page, so the restored active skill
                        // uses its saved level.
                        game.skillBonus=costTable[10+(game.activeSkill-1)*20+game.skillLevels[game.activeSkill-1]-1];
                        game.skillCost=costTable[15+(game.activeSkill-1)*20+game.skillLevels[game.activeSkill-1]-1];
                    }
                    // resetGame runs before hp and mp are restored, so the saved values overwrite
                    // whatever it sets.
                    game.resetGame(true, false, true,true);
                    game.hp=loadedHp;
                    game.mp=loadedMp;
                    saveFound = true;
                    // With a save and a preset start frame, the title cursor starts on row 1.
                    if(selectedSlot>10) cursor=1;
                    
				}catch(Exception e){
                    // Any failure, including a missing or short record, falls back to a full reset
                    // without setting saveFound.
                    System.out.println(e);
                    game.resetGame(true, true, true, true);
                }
			}
		}
        
	}//end setstate

	/**
     * 屏幕逻辑及界面绘制
     */
	final public void paint(){
        int fx;
        // Re-read every frame so drawing goes to the canvas's current graphics.
        graphics= game.gfx;

        switch(state){

		case 1: //机标动画
			// Timeline: frames 0-59 show the logo, 60-94 a black screen with the panel sliding in
			// and text fading up, 95 jumps to 100, and 100-105 loop the title menu.
			if(frameCounter<60){
                MainGameCanvas.drawRotatedPixels(15,13,splashTiles[splashTiles.length-2],splashTiles[splashTiles.length-1],0,0,splashTiles[splashTiles.length-2],6, splashTiles, graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                graphics.setColor(0);
                graphics.drawString("移动互联  无限可能",64,116,Graphics.BASELINE | Graphics.HCENTER);
            }else if(frameCounter<95){ //现实文字
                graphics.setColor(0);
                graphics.fillRect(0,0,MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
                // Frames 60-67 interlace the panel: even rows shift by (frameCounter-68)*centerX/8
                // and odd rows by the opposite amount, so with centerX 64 frame 60 starts them 64
                // pixels left and right and they meet at frame 68.
                if(frameCounter<68){
                    for(int fi=panelTiles[panelTiles.length-1]-1;fi>=0;fi--){
                        if(fi%2==0) MainGameCanvas.drawRotatedPixels((centerX-(panelTiles[panelTiles.length-2]/2)+(frameCounter-68)*(centerX)/8),30+fi,panelTiles[panelTiles.length-2],1,0,fi,panelTiles[panelTiles.length-2],6,panelTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                        else MainGameCanvas.drawRotatedPixels((centerX-(panelTiles[panelTiles.length-2]/2)-(frameCounter-68)*(centerX)/8),30+fi,panelTiles[panelTiles.length-2],1,0,fi,panelTiles[panelTiles.length-2],6,panelTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }else{
                    // The grey rises by 10 per frame from frame 68, capped at 255, e.g. 120 at
                    // frame 80.
                    int iColor=Math.min(255,Math.abs(frameCounter-68)*10);
                    MainGameCanvas.drawRotatedPixels(centerX-panelTiles[panelTiles.length-2]/2,30,panelTiles[panelTiles.length-2],panelTiles[panelTiles.length-1],0,0,panelTiles[panelTiles.length-2],6,panelTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                    game.gfx.setColor(iColor,iColor,iColor);
                    for(int fi=fadeLines.length-1;fi>=0;fi--) game.gfx.drawString(fadeLines[fi],centerX,70+fi*14,Graphics.TOP | Graphics.HCENTER);
                }
            }else{
                drawFrame(null,null,null,0xff774411,-1);
                graphics.drawImage(backBuffer,0,0,Graphics.TOP | Graphics.LEFT);
                 // (frameCounter-100)/3 is 0 for frames 100-102 and 1 for 103-105, so the left
                 // sprites step one pixel left and the right ones one pixel right every three
                 // frames.
                 MainGameCanvas.drawRotatedPixels(20-(frameCounter-100)/3*1,100,bottomTiles[bottomTiles.length-2],bottomTiles[bottomTiles.length-1],0,0,bottomTiles[bottomTiles.length-2],6,bottomTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                 MainGameCanvas.drawRotatedPixels(20-(frameCounter-100)/3*1,108,bottomTiles[bottomTiles.length-2],bottomTiles[bottomTiles.length-1],0,0,bottomTiles[bottomTiles.length-2],5,bottomTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                 MainGameCanvas.drawRotatedPixels(90+(frameCounter-100)/3*1,100,bottomTiles[bottomTiles.length-2],bottomTiles[bottomTiles.length-1],0,0,bottomTiles[bottomTiles.length-2],4,bottomTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                 MainGameCanvas.drawRotatedPixels(90+(frameCounter-100)/3*1,108,bottomTiles[bottomTiles.length-2],bottomTiles[bottomTiles.length-1],0,0,bottomTiles[bottomTiles.length-2],2,bottomTiles,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
                game.gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                game.drawOutlinedText(titles[cursor],MainGameCanvas.screenWidth / 2, 102,0xffffff00, 0xff000000, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0xffffff00);
				graphics.drawString("Ver 1.0",100, 12, Graphics.TOP | Graphics.HCENTER);
			}
			frameCounter++;
            // Reaching 95 ends the splash: its images are freed and the timeline jumps to 100.
            if(frameCounter==95){
                fadeLines=null;
                panelTiles=null;
                splashTiles=null;
                frameCounter=100;
            }
            // Wrapping at 106 keeps the title menu on its six-frame loop.
            frameCounter=frameCounter==106 ? 100 : frameCounter;
			break;
		case 2:  //状态页面
		case 8: //hp
			// pageDrawn marks the static screen as already drawn, so these pages are painted
			// only once.
			if(pageDrawn){
				break;
            }
			pageDrawn=true; //refresh the screen!
            // The hp page also shows the experience still needed, or dashes from level 50 on.
            if(state==8){
                drawFrame(game.texts[37],null,game.texts[21],0x774411,0);
                graphics.setColor(0xffffffff);
                if(game.level<50){
                    graphics.drawString(new Integer(game.nextLevelExp-game.exp).toString(), 74, 108, Graphics.TOP | Graphics.HCENTER);
                }else{
                    graphics.drawString("----", 74, 108, Graphics.TOP | Graphics.HCENTER);
                }
                game.drawOutlinedText(game.texts[48], 12, 94,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            }else{
                drawFrame(game.texts[49],game.texts[20],game.texts[21],0x774411,0);
                game.drawOutlinedText(game.texts[50]+game.texts[49],64, 94, 0xffff5555,0xff3a3331, Graphics.TOP | Graphics.HCENTER);
                game.drawOutlinedText(game.texts[51]+game.texts[76],36, 112,0xfffffff,0xff000000, Graphics.TOP | Graphics.LEFT);
            }
            game.animSet.drawFrame(graphics,game.heroPixels,23,45,game.animSet.frameValue(15,0));
            game.drawOutlinedText(game.texts[52], 12, 50,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            game.drawOutlinedText(new Integer(game.level).toString(), 24, 64,0xff5c7ce4, 0xff000000, Graphics.TOP | Graphics.HCENTER);
            // Rank line: beyond quest 50 a fixed text, below stage 10 a fixed rank, otherwise
            // texts[9+stageNo/10], e.g. stage 23 reads texts[11].
            if(game.questIndex>50){
                game.drawOutlinedText(game.texts[14], 12, 78,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            }else{
                if(game.stageNo<10){
                    game.drawOutlinedText("战士", 12, 78,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
                }else{
                    game.drawOutlinedText(game.texts[9+game.stageNo/10], 12, 78,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
                }
            }
            game.drawOutlinedText(game.texts[53], 44, 22,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            game.drawOutlinedText(game.texts[54], 44, 36,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            game.drawOutlinedText(game.texts[55], 44, 50,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            game.drawOutlinedText(game.texts[56], 44, 64,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            game.drawOutlinedText(game.texts[57], 44, 78,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffffff);
            // Stat values are centred at x 94, beside the captions drawn at x 44.
            graphics.drawString(new Integer(game.hp).toString()+"/"+new Integer(game.maxHp).toString(), 94, 23,Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new Integer(game.mp).toString()+"/"+new Integer(game.maxMp).toString(), 94, 37,Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new Integer(game.minAttack).toString()+"~"+new Integer(game.maxAttack).toString(), 94, 51,Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new Integer(game.minDefense).toString()+"~"+new Integer(game.maxDefense).toString(), 94, 65,Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new Integer(game.money).toString(), 94, 79, Graphics.TOP | Graphics.HCENTER);
			break; //end menu
		case 3: //游戏帮助
		case 4: //手机系统
			// Eight help pages of five lines each, starting at helpLines[cursor*5]; the heading
			// groups page 0, pages 1-2, pages 3-5 and pages 6-7.
			if(cursor<1){
                drawFrame("游戏简介",game.texts[93],game.texts[21],0x774411,0);
            }else if(cursor<3){
                drawFrame("使用规则",game.texts[93],game.texts[21],0x774411,0);
            }else if(cursor<6){
                drawFrame("操作方法",game.texts[93],game.texts[21],0x774411,0);
            }else{
                drawFrame("关于",game.texts[93],game.texts[21],0x774411,0);
            }
            for(int fi=0;fi<5;fi++) graphics.drawString(game.helpLines[cursor*5+fi],10,24+fi*17,Graphics.TOP | Graphics.LEFT);
            graphics.drawString((cursor+1)+"/"+8,64, 112, Graphics.TOP | Graphics.HCENTER);
			break;
		case 6: //装备栏		
			// The first frame draws the full dialog; later frames only refill the list area and
			// the status strip with the background colours, so corners and soft keys are not
			// redrawn.
			if(!pageDrawn){
				//未选中的界面
                if(swapMode) //a swap prompt
                    drawFrame(game.texts[80]+game.texts[79],game.texts[81],game.texts[21],0x774411,0);
                else if(discardMode)
                    drawFrame(game.texts[80]+game.texts[79],game.texts[20],game.texts[21],0x774411,0);
                else if(sellMode)
                    drawFrame(game.texts[82]+game.texts[80],game.texts[82],game.texts[21],0x774411,0);
                else
                    drawFrame(game.texts[80]+game.texts[79],game.texts[83],game.texts[21],0x774411,0);
                pageDrawn=true;
            }else{//draw over all dynamic elements
                graphics.setColor(0x774411);
                graphics.fillRect(8,22,103,85);
                graphics.setColor(0xffa9630e);
                graphics.fillRect(30,111,68,14);
            }
			byte oper=0;
            byte type=0;

            // Scroll bar for more than five items: the thumb starts 2 pixels lower per position
            // and is 77-2*size long, so 10 items give a 57-pixel thumb moving from y 26 to 44.
            if(game.inventory.size()>5){
                graphics.setColor(0xff5c7cf2);
                graphics.drawRect(113,25,5,76);
                graphics.setColor(0xff552d04);
                graphics.fillRect(114,26,4,75);
                graphics.setColor(0xfff5ce65);
                graphics.fillRect(114, 26+(scrollOffset+cursor)*2, 4,77-game.inventory.size()*2);
            }
			if(game.inventory.size()>0){
                // Type is derived the same way as in handleKey.
                oper=((Byte)game.inventory.elementAt((scrollOffset+cursor)%game.inventory.size())).byteValue();
                type=oper>100 ? 4 : (byte)((oper-1)/20);
				graphics.setColor(0xff552d04);
                graphics.fillRect(8, 22+cursor*17, 102,16);
				graphics.setColor(0xff5c7cf2);
                graphics.drawRect(8, 22+cursor*17, 102,16);
			}
			graphics.setColor(0xffffffff);
            // oper 0 means the inventory is empty; otherwise the status line depends on the mode.
            if(oper==0){
                graphics.drawString(game.texts[85]+game.texts[80],64, 112,Graphics.TOP | Graphics.HCENTER);
            }else if(swapMode){
                if(type!=slotTypes[selectedSlot])
                    graphics.drawString(game.texts[81]+game.texts[84],64, 112,Graphics.TOP | Graphics.HCENTER);
                else if(itemLevels[oper]>game.level)
                    graphics.drawString(game.texts[52]+game.texts[75],64, 112,Graphics.TOP | Graphics.HCENTER);
                else{
                    // Gain over the item in the target slot, with a plus sign for zero or more: a
                    // candidate bonus of 12 against 8 shows +4. An empty slot compares against
                    // item 0's entries.
                    int boosta=itemBonusA[oper]-itemBonusA[game.equipped[slotTypes[selectedSlot]]];
                    int boostb=itemBonusB[oper]-itemBonusB[game.equipped[slotTypes[selectedSlot]]];
                    String preA=boosta>=0 ? "+" : "";
                    String preB=boostb>=0 ? "+" : "";
                    graphics.drawString(statLabels[type]+preA+boosta+" "+statUnits[type]+preB+boostb, 64, 112,Graphics.TOP | Graphics.HCENTER);
                }
            }else if(discardMode){
                graphics.drawString(game.texts[51]+game.texts[83]+"?",64, 112,Graphics.TOP | Graphics.HCENTER);
            }else if(sellMode){
                if(confirmMode)
                    graphics.drawString(game.texts[51]+game.texts[82]+"?",64, 112,Graphics.TOP | Graphics.HCENTER);
                else
                    graphics.drawString(game.texts[86]+(itemLevels[oper]*40)+"两",64, 112,Graphics.TOP | Graphics.HCENTER);
            }else{
                graphics.drawString(statLabels[type]+"+"+itemBonusA[oper]+" "+statUnits[type]+"+"+itemBonusB[oper],64,112,Graphics.TOP | Graphics.HCENTER);
            }
			// Up to five rows from scrollOffset, fewer when the list ends sooner, e.g. 3 items
			// show 3 rows.
			int amount= game.inventory.size()-scrollOffset>=5 ? 5 : game.inventory.size()-scrollOffset;
			for(int fj=0;fj<amount;fj++){
                byte owns=((Byte)game.inventory.elementAt((scrollOffset+fj)%game.inventory.size())).byteValue();
                type=owns>100 ? 4 : (byte)((owns-1)/20);
                graphics.setColor(0xffffff);
                // The item name is the first string loadStrings returns for the id.
                graphics.drawString(game.loadStrings(false,owns)[0],84, 24+fj*17,Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xff8db2fd);
                graphics.drawString(itemTypeNames[type],12, 24+fj*17,Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xfff5ce65);
                graphics.drawString(new StringBuffer().append(new Byte(itemLevels[owns]).toString()).append("级").toString(),54, 24+fj*17,Graphics.TOP | Graphics.RIGHT);
			}
			break; 
		case 7:  //选择装备位置
			// Slot captions are drawn once; later frames only refill the value column and the
			// status strip.
			if(!pageDrawn){
				drawFrame(game.texts[81]+game.texts[79],game.texts[81],game.texts[21],0x774411,0);
                graphics.setColor(0xfff5ce65);
                fx= 0;
                while(fx<5){
                    graphics.drawString(slotNames[fx],32,24+fx*17,Graphics.TOP | Graphics.HCENTER);
                    fx++;
                }
				pageDrawn=true;
			}else{
                graphics.setColor(0x774411);
                graphics.fillRect(43,22,70,85);
                graphics.setColor(0xffa9630e);
                graphics.fillRect(30,111,68,14);
			}
			
			graphics.setColor( 0xff552d04);
			graphics.fillRect(46, 22+cursor*17,66,16);
			graphics.setColor(0xff5c7cf2);
			graphics.drawRect(46, 22+cursor*17,66,16);
			graphics.setColor( 0xffffffff);
            // The status line shows both bonuses of the item in the highlighted slot.
            graphics.drawString(statLabels[slotTypes[cursor]]+"+"+itemBonusA[game.equipped[slotTypes[cursor]]]+" "+statUnits[slotTypes[cursor]]+"+"+itemBonusB[game.equipped[slotTypes[cursor]]],64, 112,Graphics.TOP | Graphics.HCENTER);//status line


			graphics.setColor(0xffffff);
            fx= 0;
            while(fx<5){
                // Names of the equipped items in slot-row order; an empty slot passes id 0.
                graphics.drawString(game.loadStrings(false,game.equipped[slotTypes[fx]])[0],80, 24+fx*17,Graphics.TOP | Graphics.HCENTER);
                fx++;
            }
			break; //equipment menu
		case 9:    //技能
		case 19:   //技能升级
			// Both skill pages share one frame; after the first frame only the heading and bottom
			// areas are refilled.
			if(!pageDrawn){
				//光标位置不变
                if(state==9){
                    drawFrame(game.texts[29]+game.texts[47],"",game.texts[21],0xff774411,0);
                }else{
                    drawFrame(game.texts[47]+game.texts[65],game.texts[65],game.texts[21],0xff774411,0);
                }
                drawPanel(8,46,112,56,1,0xffa9630e);
                pageDrawn=true;
            }else{
                graphics.setColor(0xff774411);
                graphics.fillRect(10,22,108,22);
                graphics.setColor(0xffa9630e);
                graphics.fillRect(30, 111, 68,14); //bottom panel
                graphics.fillRect(10,50,108,50); //bottom panel
            }
            game.drawOutlinedText(skillTexts[cursor*3],12,26, 0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            int iStrT=0;
            String strTemp;
            // On the skill page rows 0-2 show their mana cost at the current level and mark the
            // active one; row 3 is passive and always shows the passive captions.
            if(state==9){//技能
                drawPanel(0,108,30,20,1,0xffa9630e);
                switch(cursor){
                case 0:
                    game.drawOutlinedText(game.texts[66]+game.texts[70],12,69,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    game.drawOutlinedText(game.texts[67]+game.texts[70],12,69,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    game.drawOutlinedText(game.texts[68]+game.texts[67]+game.texts[70],12,69,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    game.drawOutlinedText(game.texts[69]+game.texts[70],12,69,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if(cursor<3){
                    game.drawOutlinedText(game.texts[72]+game.texts[54]+costTable[15+20*cursor+game.skillLevels[cursor]-1]+"点",12,85,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    if(game.activeSkill-1 == cursor){
                        graphics.drawString(game.texts[73],64, 112,Graphics.TOP | Graphics.HCENTER);
                        game.drawOutlinedText(game.texts[59],15,112,0xffffffff, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                    }else{
                        game.drawOutlinedText(game.texts[29],15,112,0xffffffff, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                    }
                }else{
                    game.drawOutlinedText(game.texts[29],15,112,0xffffffff, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                    game.drawOutlinedText(game.texts[71]+game.texts[72]+game.texts[54],12,85,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(game.texts[74],64, 112,Graphics.TOP | Graphics.HCENTER);
                }
            }else{//技能升级
                // The upgrade page shows the next level's values, so iStrT adds one to the level
                // used below.
                iStrT=1;
                // Level 5 is the maximum, so level+1 equal to 6 means nothing is left to learn.
                if(game.skillLevels[cursor]+1==6){//已升级到最大
                    game.drawOutlinedText("你已经掌握了这",64,53,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER);
                    game.drawOutlinedText("项技能的所有要诀",64,69,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER);
                }else{
                    game.drawOutlinedText(game.texts[77]+game.texts[52]+costTable[cursor*20+game.skillLevels[cursor]],12,69,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    game.drawOutlinedText(game.texts[78]+costTable[20*cursor+5+game.skillLevels[cursor]]+"两",12,85,0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
                    // Requirements are checked level first, then money, the same order handleKey
                    // uses.
                    if(game.level<costTable[cursor*20+game.skillLevels[cursor]]){
                        graphics.drawString(game.texts[52]+game.texts[75],64, 112,Graphics.TOP | Graphics.HCENTER);
                    }else if(game.money<costTable[cursor*20+5+game.skillLevels[cursor]]){
                        graphics.drawString(game.texts[57]+game.texts[75],64, 112,Graphics.TOP | Graphics.HCENTER);
                    }else{
                        graphics.drawString(game.texts[51]+game.texts[65]+"?",64, 112,Graphics.TOP | Graphics.HCENTER);
                    }

                }
            }
            // Value line for the shown level, skipped when that would be level 6. Cursor 1 at
            // level 2 on the upgrade page reads costTable[10+20+2-1+1] = costTable[32] = 30; row 3
            // shows a string from texts instead of a number.
            if(game.skillLevels[cursor]+iStrT!=6){
                game.drawOutlinedText(game.texts[52]+(game.skillLevels[cursor]+iStrT),84,26, 0xff5c7cf2,0xff000000, Graphics.TOP | Graphics.LEFT);
                String str=null;
                if(cursor==3){//吟诵
                    str=game.texts[game.skillLevels[cursor]+iStrT+59];
                }else{
                    str=""+costTable[10+20*cursor+game.skillLevels[cursor]-1+iStrT];
                }
                strTemp=skillTexts[cursor*3+1]+str+skillTexts[cursor*3+2];
                game.drawOutlinedText(strTemp,12,53, 0xffffffff,0xff000000, Graphics.TOP | Graphics.LEFT);
            }
			break;
		case 10: //任务信息
			if(!pageDrawn){
                drawFrame(game.texts[39],null,game.texts[21],0x774411,0);
				// Past quest 50 the page shows a challenge round, questIndex-59, e.g. round 2 at
				// index 61.
				if(game.questIndex>50){
                    game.drawOutlinedText("挑战武神",64,48,0xff5c7cf2, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                    game.drawOutlinedText("第" +(game.questIndex-59)+"回合",64,64,0xff00ff00, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                }else{
                    // The tens digit of stageNo selects the region name and the units digit the
                    // stage; units 9 is a duel and quest 17 the final battle.
                    game.drawOutlinedText(game.texts[10+game.stageNo/10]+"试练",64,26,0xff5c7cf2, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                    if(game.questIndex==17){
                        game.drawOutlinedText("最终决战",64,42,0xff00ff00, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                    }else{
                        if(game.stageNo%10==9){
                            game.drawOutlinedText("对决战",64,42,0xff00ff00, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                        }else{
                            game.drawOutlinedText("第"+(game.stageNo%10)+"关",64,42,0xff00ff00, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    drawPanel(10,58,108,40,1,0xffa9630e);
                    // Kill goal: goalTarget picks the place and monster names, with target 10 as
                    // the guardian; progress compares killCount with goalCount.
                    if(game.goalType==1){ //击败多个怪
                        String temp2="去"+game.placeNames[game.goalTarget];
            			String temp="";
                        if(game.goalTarget == 10){ //神兽（护卫)
                            if(game.stageNo<40){
                                temp="击败守护者";
                            }else{
                                temp="击败"+game.monsterNames[10];
                            }
                        }else{
                            temp="杀死";
                            if(game.goalCount>1) temp=temp+(game.goalCount)+"只";
                            temp+=game.monsterNames[game.goalTarget];
                        }
                        game.drawOutlinedText(temp2,64,64,0xffffffff, 0xff000000, Graphics.TOP | Graphics.HCENTER);
                        game.drawOutlinedText(temp,64,80,0xffffffff, 0xff000000, Graphics.TOP | Graphics.HCENTER);

                        graphics.setColor(0xffffffff);
                        if(game.killCount>=game.goalCount)
                            graphics.drawString(game.texts[6],64, 104,Graphics.TOP | Graphics.HCENTER);
                        else if(game.goalCount>1)
                            graphics.drawString("已杀死"+(game.killCount)+"只",64, 104,Graphics.TOP | Graphics.HCENTER);
                        else
                            graphics.drawString("未完成",64, 104,Graphics.TOP | Graphics.HCENTER);
                    }else if(game.goalType==2){ //获得
                        // Collect goal: the monster index is (stageNo/10-3)*3+stageNo%10-1, so
                        // stage 31 reads entry 0, 33 entry 2 and 43 entry 5; before stage 40 a
                        // class suffix is added.
                        String[] tname={"狼","血妖","僵尸",game.monsterNames[2],game.monsterNames[5],game.monsterNames[9]};
                        String temp=tname[(game.stageNo/10-3)*3+game.stageNo%10-1];
                        if(game.stageNo<40){
                            temp=new StringBuffer().append(temp).append("类怪物").toString();
                        }
                        game.drawOutlinedText("从"+temp+"身上",64, 64,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER);
                        game.drawOutlinedText("获得"+game.goalCount+"件"+game.loadStrings(false,game.goalTarget)[0],64, 80,0xffffffff, 0xff000000,Graphics.TOP | Graphics.HCENTER);

                        graphics.setColor(0xffffffff);
                        // Progress counts how many copies of the goal item the inventory holds.
                        int collected=0;
                        for(int fj=0;fj<game.inventory.size();fj++){
                            if(((Byte)game.inventory.elementAt(fj)).byteValue() == game.goalTarget) collected++;
                        }
                        if(collected>=game.goalCount)
                            graphics.drawString(game.texts[6],64, 104,Graphics.TOP | Graphics.HCENTER);
                        else
                            graphics.drawString("已获得"+collected+"件",64, 104,Graphics.TOP | Graphics.HCENTER);
                    }
                }
                pageDrawn=true;
            }
			break;
		case 11: //加载
			if(showLoadingBar)
                drawFrame(game.texts[46],null,null,0x774411,2);
			else
                drawFrame(loadingText,null,null,0x774411,1);


            // The loading screen advances one step per frame. Step 0 creates the map view, steps
            // 2-9 call processStep, and from 10 on it returns to the map.
            switch(cursor){
            // Step 0 creates the map view when there is none and drops the title images it
            // replaces, then skips to step 2.
            case 0:
                if(game.gameplayScreen==null) {backBuffer=null;bottomTiles=null;game.gameplayScreen=new GameMap(game);} //misc images are no longer needed
                cursor += 2;
                break;

            default:
                if(cursor<10){
                    // processStep returns the next step; the progress bar in drawFrame is cursor*8
                    // pixels wide, so step 5 fills 40 of its 80 pixels.
                    cursor=game.gameplayScreen.processStep(cursor);
                }else{
                    // Step 10 and beyond leave through returnToMap, which relies on state still
                    // being 11 to handle pending map events.
                    returnToMap();
                }
                break;
            }
			break;
		case 14:
		    // Caption parts: entries 0 and 1 name the potion kind, 2 and 3 the x1 or x10 pack, and
		    // 4 a shared suffix.
		    String[] tnumber={game.texts[90],game.texts[54],"x1","x10",game.texts[91],game.texts[88]};
			if(!pageDrawn){
				drawFrame(game.texts[88]+game.texts[91],game.texts[88],game.texts[21],0x774411,0);
				pageDrawn=true;
			}else{
                graphics.setColor(0x774411);
                graphics.fillRect(7,20,113,86);
                graphics.setColor(0xffa9630e);
                graphics.fillRect(30,111,68,14);
			}
			graphics.setColor( 0xff552d04);
			graphics.fillRect(8, 21+cursor*17,111,16);
			graphics.setColor(0xff5c7cf2);
			graphics.drawRect(8, 21+cursor*17,111,16);

            fx= 0;
            // Row fx uses fx%2 for the kind and fx/2 for the pack size, so rows run hp x1, mp x1,
            // hp x10, mp x10, priced 100, 100, 1000 and 1000.
            while(fx<4){
                graphics.setColor(0xffffffff);
                graphics.drawString(tnumber[fx%2]+tnumber[4]+tnumber[fx/2+2],12,24+fx*17,Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xff8db2fd);
                graphics.drawString((fx/2*900+100)+"两",81,24+fx*17,Graphics.TOP | Graphics.LEFT);
                fx++;
            }

            // Shows how many potions of the highlighted kind are held.
            if(cursor%2==0){
                game.drawOutlinedText(game.texts[89]+tnumber[0]+tnumber[4]+"  "+game.hpPotions,12, 92,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            }else{
                game.drawOutlinedText(game.texts[89]+tnumber[1]+tnumber[4]+"  "+game.mpPotions,12, 92,0xfff5ce65, 0xff000000, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(0xffffffff);
            // Same tests as the purchase in handleKey, in the same order: money, then the cap of
            // 99.
            if(game.money<(100+cursor/2*900)){
                graphics.drawString(game.texts[57]+game.texts[75],64, 112,Graphics.TOP | Graphics.HCENTER);
            }else if((cursor%2==0 && game.hpPotions+cursor/2*9+1>99)||(cursor%2==1 && game.mpPotions+cursor/2*9+1>99)){
                graphics.drawString(game.texts[85]+game.texts[92],64, 112,Graphics.TOP | Graphics.HCENTER);
            }else{
                graphics.drawString(game.texts[51]+game.texts[87]+"?",64, 112,Graphics.TOP | Graphics.HCENTER);
            }//status line
			break;
		case 18: //商店菜单
			if(!pageDrawn){
				drawFrame(game.texts[87]+game.texts[80],game.texts[20],game.texts[21],0x774411,0);
				graphics.setColor(0xffffffff);
				pageDrawn=true;
			}else{
                graphics.setColor(0x774411);
                graphics.fillRect(7,20,110,86);
			}
			graphics.setColor(0xff552d04);
			// Two rows 20 pixels apart: potion shop and selling.
			graphics.fillRect(20, 39+cursor*20,84,16);
			graphics.setColor(0xff5c7cf2);
			graphics.drawRect(20, 39+cursor*20,84,16);

			game.drawOutlinedText(game.texts[88]+game.texts[91],64,42,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER);
			game.drawOutlinedText(game.texts[82]+game.texts[80],64,62,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER);

			//status line
			game.drawOutlinedText(game.texts[89]+game.texts[57]+game.money+"两",64,90,0xffffff00,0xff000000,Graphics.TOP | Graphics.HCENTER);
			break;
		case 20: //魔石试炼
			if(game.stones==0)
				drawFrame("魔石试炼",null,game.texts[94],0x774411,0);
			else
				drawFrame("魔石试炼",game.texts[22],game.texts[94],0x774411,0); //fill message box
			// After a trial reply the page shows its outcome: resultText set means success with
			// that item, null means failure.
			if(validated){
				if(game.stones!=0){
					graphics.setColor(0xffffffff);
					graphics.drawString("试炼下一个?",64,112,Graphics.TOP | Graphics.HCENTER);
				}
				graphics.setColor(0xffffffff);
                if(resultText!=null){
                    graphics.drawString("魔石闪烁着莹光，化",10,25,Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("为一道彩虹直升天际",10,42,Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xff00ff00);
                    graphics.drawString("试练成功！得到了",64,60,Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(resultText ,64, 76,Graphics.TOP | Graphics.HCENTER);
                }else{
                    graphics.drawString("魔石不断振动，一声",10,24,Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("巨响之后，化为乌有",10,41,Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xffffff00);
                    graphics.drawString("很遗憾，试炼失败",64,60,Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("什么也没得到",64, 76,Graphics.TOP | Graphics.HCENTER);
                }
			}else{
				graphics.setColor(0xffffffff);
                graphics.drawString("解开魔石的封印，它",10,24,Graphics.TOP | Graphics.LEFT);
                graphics.drawString("会成为所指定的传奇",10,41,Graphics.TOP | Graphics.LEFT);
                graphics.drawString("世界勇士的一件物品",10,58,Graphics.TOP | Graphics.LEFT);
				graphics.drawString("当然，也可能失败",10,75,Graphics.TOP | Graphics.LEFT);
				if(game.stones!=0) graphics.drawString("是否继续?",64,112,Graphics.TOP | Graphics.HCENTER);
			}
			if(game.stones>0)
				game.drawOutlinedText("你现在有"+game.stones+"块魔石",64, 92,0xff5c7cf2,0xff000000,Graphics.TOP | Graphics.HCENTER);
			else
				game.drawOutlinedText("你现在没有魔石",64, 92,0xff5c7cf2,0xff000000,Graphics.TOP | Graphics.HCENTER);
			break;
		// Waiting screen for the three request states; run() leaves them once its reply is
		// handled.
		case 23: case 21: case 26:
			//connection pending
			drawFrame(null,null,null, 0x774411,-1);
			game.drawOutlinedText("正在联接网络",64, 54,0xffffffff,0xff000000,Graphics.BASELINE | Graphics.HCENTER);
			game.drawOutlinedText("请稍候……",64, 74,0xffffffff,0xff000000,Graphics.BASELINE | Graphics.HCENTER);
			break;
		}
        
	}

    //draw a background and borders for a dialog
    private void drawFrame(String titler, String softl, String softr, int backcolor, int border){
        graphics.setColor(backcolor);
        graphics.fillRect(0,0,MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        //round the corners
        MainGameCanvas.drawRotatedPixels(0,0,64,11,0,0,64,6,spriteSheetA,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(0,64,64,11,0,0,64,1,spriteSheetA,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(64,117,64,11,0,0,64,2,spriteSheetA,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(117,0,64,11,0,0,64,3,spriteSheetA,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(64,0,64,11,0,0,64,6,spriteSheetB,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(0,0,64,11,0,0,64,1,spriteSheetB,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(0,117,64,11,0,0,64,2,spriteSheetB,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        MainGameCanvas.drawRotatedPixels(117,64,64,11,0,0,64,3,spriteSheetB,graphics,DirectGraphics.TYPE_USHORT_4444_ARGB);
        if(border==0){
            if(softl!=null){
                drawPanel(0,108,128,20,1,0xffa9630e);
                drawPanel(0,108,30,20,1,0xffa9630e);
                game.drawOutlinedText(softl,15,112,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER); //left soft key label
            }
            drawPanel(98,108,30,20,1,0xffa9630e);
            game.drawOutlinedText(softr,113,112,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER); //right soft key label
            drawPanel(34,0,60,20,1,0xffa9630e);
            game.drawOutlinedText(titler,64,4,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER); //dialog title
        }else if(border>0){
            game.drawOutlinedText(titler,64,50,0xffffffff,0xff000000,Graphics.TOP | Graphics.HCENTER); //dialog body
            if(border==2){
                graphics.setColor(0xffeaae41);
                graphics.fillRect(22,68,84,8);
                graphics.setColor(0x000000);
                graphics.fillRect(23,69,82,6);
                graphics.setColor(0xff552d04);
                graphics.fillRect(24,70,80,4);
                graphics.setColor(0xffeaae41);
                graphics.fillRect(24,70,cursor*8,4); //fill for percent
            }
        }
    }

    /*
     * draw a panel, specify position and mode
     * mode 0: tiled border
     * mode > 0: border built from four corners
     * mode 2: additionally draws a tab above the panel
     */
	public final void drawPanel(int px, int py, int w, int h, int mode, int dcolor){
        // The interior is filled in dcolor, inset by 3 pixels, before the edge pieces from
        // buttonTiles are drawn over it.
        DirectGraphics dg = DirectUtils.getDirectGraphics(game.gfx);
        dg.setARGBColor(dcolor); 
		
        game.gfx.fillRect(px+3, py+3, w-6, h-6); //didn't need to define a special mode for fill rects
        if(mode==0){
            // Mode 0 shortens width and height by 16 so each edge strip ends where the next one
            // begins.
            h-=16;
            w-=16;
            MainGameCanvas.drawRotatedPixels(px,py,w,16,0,0,buttonTiles[buttonTiles.length-2],6,buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            MainGameCanvas.drawRotatedPixels(px+16,py+h,w,16,0,0,buttonTiles[buttonTiles.length-2],2, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            MainGameCanvas.drawRotatedPixels(px,py+16,h,16,0,0,buttonTiles[buttonTiles.length-2],1, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            MainGameCanvas.drawRotatedPixels(px+w,py,h,16,0,0,buttonTiles[buttonTiles.length-2],3, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
        }else if(mode>0){
            // Mode above 0 builds the edge from four quarter pieces; for odd widths the left
            // pieces take the extra pixel, e.g. width 25 gives halves of 12 with left pieces 13
            // wide.
            int offset=w%2;
            int halfx=w/2;
            int halfy=h/2;
            // Panels taller than 32 keep 16-pixel corners and add 3-pixel side strips for the
            // middle.
            if(h>32){
                halfy=16;
                MainGameCanvas.drawRotatedPixels(px,py+3,h-3,3,0,0,buttonTiles[buttonTiles.length-2],1, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
                MainGameCanvas.drawRotatedPixels(px+w-3,py,h-3,3,0,0,buttonTiles[buttonTiles.length-2],3, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            MainGameCanvas.drawRotatedPixels(px,py,halfx+offset,halfy,0,0,buttonTiles[buttonTiles.length-2],6, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            MainGameCanvas.drawRotatedPixels(px+halfx,py+h-halfy,halfx,halfy,0,0,buttonTiles[buttonTiles.length-2],2, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            MainGameCanvas.drawRotatedPixels(px,py+h-halfy,halfx+offset,halfy,0,0,buttonTiles[buttonTiles.length-2],5, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            MainGameCanvas.drawRotatedPixels(px+halfx,py,halfx,halfy,0,0,buttonTiles[buttonTiles.length-2],4, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            // Mode 2 adds a 36x13 tab above the top-left corner.
            if(mode==2){
                dg.setARGBColor(0xff552d04); 
                game.gfx.fillRect(px+3, py-13, 36,13);
                MainGameCanvas.drawRotatedPixels(px,py-16,26,16,0,0,buttonTiles[buttonTiles.length-2],6, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
                MainGameCanvas.drawRotatedPixels(px+26,py-16,16,16,0,0,buttonTiles[buttonTiles.length-2],4, buttonTiles, game.gfx,DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
	}
	
	/**
	 * Steps the cursor forward or back and wraps it to 0..length-1. The inventory page (state 6)
	 * keeps a five-row window instead: filled is its last row, 4, or size-1 when fewer than five
	 * items are held, and moves past the window's edges shift scrollOffset.
	 */
	private void moveCursor(int direction, int length){
		int filled=4;
		if(state==6 && game.inventory.size()<5){
            length=game.inventory.size();
            filled=game.inventory.size()-1;
        }
		switch (direction){
		case -5: //fire
		case -6: //left soft key
		case -4: //right
		case -2: //down
            // Down on the last row scrolls one item; when the window would pass the end it jumps
            // back to the top, e.g. 7 items, cursor 4 and offset 2 give offset 3, then (3+4)%7 = 0
            // < 4, so both reset to 0.
            if(state==6 && cursor==filled){
                scrollOffset++;
                if((scrollOffset+filled)%game.inventory.size()<filled){
                    scrollOffset=0;
                    cursor=0;
                }
                break;
            }
			cursor++;
			break;

		case -3: //left
		case -1: //up
            // Up on the top row scrolls back one, written as adding size-1 and reduced modulo size
            // below, e.g. offset 2 of 7 becomes 8%7 = 1. At offset 0 it jumps to the end: 7 items
            // give cursor 4 and offset 7-4-1 = 2.
            if(state==6 && cursor==0){
                if(scrollOffset != 0){
                    scrollOffset+=game.inventory.size()-1;
                }else{
                    cursor=(byte)filled;
                    scrollOffset=(byte)(game.inventory.size()-filled-1);
                }
                break;
            }
            // Adding length-1 and then the modulo below moves back one with wrap: cursor 0 with
            // length 4 becomes 3.
            cursor+=length-1;
			break;
		}
		cursor%=length;
		// Keeps scrollOffset inside the inventory after a wrap.
		if(state == 6 && game.inventory.size()>0) scrollOffset %= game.inventory.size();

	}
    
	/**
	 * Worker body for one trial request: posts requestUrl as the UTF-8 body to a proxy, reads the
	 * whole reply and splits it into '|'-terminated fields. Any exception leaves delivery null and
	 * sends the screen back to the trial page. Otherwise the fields are used according to state,
	 * running is cleared and the next form or page is shown.
	 */
	public final void run(){
        String delivery = null;
        while(running){//running is set when processing began
            HttpConnection hc=null;
            ByteArrayOutputStream baos=null;
            InputStream stream=null;
            DataOutputStream dos=null;
            OutputStream to=null;
            try{
                hc=(HttpConnection)Connector.open("http://proxy.example:8080/PostToGet/proxy");
                hc.setRequestMethod(HttpConnection.POST);
                to = hc.openOutputStream();
                to.write(requestUrl.getBytes("utf-8"));
                to.flush();
                to.close();

                stream = hc.openInputStream();
                byte[] buf=null;
                int size=0;

                baos=new ByteArrayOutputStream();
                dos= new DataOutputStream(baos);
                while((size=stream.read()) != -1) dos.writeByte(size);
                dos.close();
                baos.close();
                buf=baos.toByteArray();
				if(stream!=null) stream.close();
				if(hc!=null) hc.close();
					
                // The reply is decoded as UTF-8 before splitting.
                delivery = new String(buf, 0,buf.length,"UTF-8"); 
                buf= null;
            }catch(Exception e){
                //连接失败时delivery保持为null
                try{
                    if(to!=null) to.close();
                    if(stream!=null) stream.close();
                    if(hc!=null) hc.close();
                }catch(Exception ce){
                }
            }
            // A failed request reloads the trial page with its frame sprites and ends the thread.
            if(delivery==null){
                setState((byte)20,(byte)0,true);
               return;
            }
            int charpos=0;
            int lastpos=-1;
            Vector traffic= new Vector<String>();
            char breaker='|';
            // Only text followed by '|' becomes a field: "ok|3|A|B|" gives ok, 3, A and B, and
            // text after the last '|' is dropped.
            while(charpos<delivery.length()){
                if(delivery.charAt(charpos)==breaker){
                    traffic.addElement(delivery.substring(lastpos+1,charpos));
                    lastpos=charpos;
                }
                charpos++;
            }
            traffic.trimToSize();
            
            switch (state){
                
            case 26: //验证魔石试炼结果
                // Field 1 is the status and field 2 the item name; a reply with fewer than three
                // fields or a non-numeric status counts as 5, a failure. Only status 0 stores the
                // item name.
                int nature=5;
                if(traffic.size()>=3){
                    try{
                        nature=Integer.parseInt((String)traffic.elementAt(1));
                    }catch(NumberFormatException e){
                        nature=5;
                    }
                }
                switch (nature){
                case 0: //success
                    resultText=(String)traffic.elementAt(2);
                    break;
                default:
                resultText=null;
                }
                // A stone is used up whatever the outcome, and validated lets later trials skip
                // the forms.
                validated=true;
                game.stones--;
                break;
                
            case 23: //服务器列表
                // The count comes from field 1, clamped by countField to the fields that follow;
                // names start at field 2.
                serverNames=new String[countField(traffic,0)];
                for(int fk=0;fk<serverNames.length;fk++) serverNames[fk]=(String)traffic.elementAt(fk+2);
                serverChoice=new ChoiceGroup("请选择游戏服务器",Choice.EXCLUSIVE,serverNames,null);
                break;
                
            case 21: //区域列表
                // Field 2 is removed first and the count from field 1 is reduced by one, e.g.
                // "ok|3|x|A|B|" becomes ok, 3, A, B and yields the two names A and B.
                if(traffic.size()>2) traffic.removeElementAt(2);
                areaNames=new String[countField(traffic,1)];
                for(int fk=0;fk<areaNames.length;fk++) areaNames[fk]=(String)traffic.elementAt(fk+2);
                areaChoice= new ChoiceGroup("请选择游戏区域",Choice.EXCLUSIVE,areaNames,null);
                break;
                
            }//end switch

            traffic.removeAllElements();
            // Clearing running ends the loop after this single reply.
            running=false;
            // States 21 and 23 open form 22 or 24, which needs the ChoiceGroup built just above.
            if(state<=23){
                showForm((byte)(state+1));
            }else if(state==26){
                // State 26 returns to the trial page to show the result.
                setState((byte)20,(byte)0,false);
            }
        }//end while body -> connection succeed
	}

    /**
     * Turns field 1 into an entry count minus offset, clamped to 0..size-2, the number of fields
     * after the first two. A non-number or fewer than three fields gives 0; e.g. five fields with
     * "9" in field 1 give 3.
     */
    private int countField(Vector fields, int offset){
        int avail=fields.size()-2;
        if(avail<=0) return 0;
        int n;
        try{
            n=Integer.parseInt((String)fields.elementAt(1))-offset;
        }catch(NumberFormatException e){
            return 0;
        }
        if(n<0) return 0;
        return n>avail ? avail : n;
    }
    
    /**
     * Writes the characters that would end or split a query value (% & = + # and space) as %XX,
     * so a typed role name stays one value; other characters are sent as they are.
     */
    private static String queryValue(String text){
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<text.length();i++){
            char ch=text.charAt(i);
            // All six characters are at least 0x20, so toHexString gives two digits: a space
            // becomes %20 and & becomes %26.
            if("%&=+# ".indexOf(ch)>=0) sb.append('%').append(Integer.toHexString(ch).toUpperCase());
            else sb.append(ch);
        }
        return sb.toString();
    }
    
    /**
     * Handles the form's OK and Back commands through the trial steps: OK on 22 requests servers
     * for the chosen area, on 24 keeps the server and asks for a role, on 25 sends the validation
     * request. Back goes from 25 to 24, from 24 to 22, and from 22 out to the trial page.
     */
    public final void commandAction(Command c, Displayable s) {
        if(c.getCommandType() == Command.OK){
            if(state==25){ //finish up the switch stage of the form
                roleId=inputField.getString();
                // An empty role name leaves the form open.
                if(roleId==null||roleId.length()==0){
                    return;
                }else{
                    state=26; //role name
                    requestUrl=new StringBuffer().append("http://game.example:3734/legendlite1/ValiProp.asp?GameArea=").append(areaId).append("&GameGroup=").append(groupId).append("&GameRole=").append(queryValue(roleId)).append("&IsUTF8=111").toString();
                    // The canvas is shown again so paint draws the waiting screen while the worker
                    // runs.
                    Display.getDisplay(game.midlet).setCurrent(game);
                    running=true;
                    worker = new Thread(this);
                    worker.start();
                }
                return;
            }else if(state==22){ //选择区域后请求服务器列表
                // Nothing happens until an area is selected.
                if(areaChoice.getSelectedIndex()<0) return;
                areaId=areaChoice.getString(areaChoice.getSelectedIndex());
                state=23;
                requestUrl=new StringBuffer().append("http://game.example:3734/legendlite1/GetServerList.asp?area=").append(areaId).append("&IsUTF8=111").toString();
                Display.getDisplay(game.midlet).setCurrent(game);
                running=true;
                worker = new Thread(this);
                worker.start();
                return;

            }else if(state==24){
                // Same guard as for areas; the chosen name becomes groupId before the role form
                // opens.
                if(serverChoice.getSelectedIndex()<0) return;
                groupId=serverChoice.getString(serverChoice.getSelectedIndex());
                showForm((byte)25);
                return;
            }
        }
        if(c.getCommandType() == Command.BACK){ //back to previous step
            if(state == 24){
                showForm((byte)22);
            }else if(state == 25){
                showForm((byte)24);
            }else if(state == 22){
                setState((byte)20,(byte)0,false);
                Display.getDisplay(game.midlet).setCurrent(game);
            }

        }
        
    }//end method submit
}//end class
