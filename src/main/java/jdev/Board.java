package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** The game board
 *	handles level state, game logic, rendering
 */
public final class Board
{
	/**message timer */
	byte messageTimer;
	/**set while the record store is in use*/
	private boolean saving=false;
	/**pause state*/
	private boolean stopped=true;
	/**sound on/off*/
	boolean soundOn=true;
	/**dirty region indicator*/
	protected byte dirtyRect=127;
	/**background color*/
	int backgroundColor;
	/**HUD bar height*/
	int barHeight=6;
	/**HUD bar width*/
	int barWidth=22;
	/**HUD bar x position*/
	int barX=88;
	/**HUD bar y position*/
	int barY=118;
	byte cameraLead;
	protected short[] imageIds;
	/**main controller*/
	protected MainCanvas game;
	/**sorted sprite list*/
	protected Vector sortedSprites;
	/**hide HUD indicator*/
	boolean hideHUD; 
	byte gravity=1;
	/**tile size in pixels*/
	protected byte[] tileSize=new byte[]{24,24};
	int shipEscapes;
	/**loading indicator*/
	boolean loading;
	/**level layout*/
	protected byte[] layout;
	/**tile table*/
	protected short[] spriteTable;
	/**global counters*/
	protected int[] counters=new int[3];
	/**event flags*/
	private int[] eventFlags=new int[32];
	/**level event data*/
	protected int[][] spawnPoints;
	/**map grid*/
	protected int[][] grid;
	/**masking*/
	protected int[] masks;
	/**level state flags*/
	private byte[][] levelStates;
	/**sprite set*/
	protected byte[][] spriteTypes;
	/**screen bounds*/
	private short[] bounds;
	/**rendering viewport*/
	protected short[] viewport;
	/**sprite list*/
	protected Vector sprites;
	/**boss spawning indicator*/
	boolean bossSpawned;
	/**player*/
	protected Player player;
	short[] steerTarget;
	/**random number generator*/
	private Random random=new Random();
	public byte[] spawnWeights=new byte[]{5,5,10,20,50,-10,10,10,100};
	/**direction table*/
	Vector directions=new Vector();
	/**stage number*/
	byte stage=0;
	/**player start position*/
	byte startX=2;
	byte startY=12;
	/**level script*/
	protected String[][] script;
	/**
	 * One store holds a single record: save deletes and recreates the store, and load and
	 * loadOptions read only the first record that has data.
	 */
	private String recordStoreName="t-wing";
	/**one-shot flags*/
	byte[] oneShot=new byte[4];
	/**boss timer*/
	int bossTimer;
	/**screen shake*/
	byte shakeX;
	/**screen shake timer*/
	byte shakeTicks;

	/**constructs event board given main controller and number of levels.
	 * @param game main canvas
	 * @param nLevels number of levels*/
	public Board(MainCanvas game, int nLevels){		
		this.game = game;
		//viewport holds position, clip range, map size and grid size
		this.viewport= new short[12];
		spriteTypes=new byte[2][];
		//screen bounds
		this.bounds= new short[4]; 
		this.bounds[0] = 0;
		this.bounds[1] = 0;
		this.bounds[2] = MainCanvas.screenWidth;
		this.bounds[3] = MainCanvas.screenHeight;
		//level states
		this.levelStates=new byte[nLevels][];
		sprites = new Vector();
		sortedSprites=new Vector();
		steerTarget= new short[2];
		player = new Player(this);
		game.loadTable(0,directions);
		random.setSeed(System.currentTimeMillis());
	}
	/**returns true unless the status counter is in the running state
	 * @return true if the status is not 4*/
	protected final boolean isPlaying() {
		if(counter(0,0,false)!=4) return true;
        else return false;
	}
	/**draws level
	 * @param canvas device context*/
	final void paint(Graphics canvas){
		canvas.translate(this.shakeX, this.shakeX);
		if (this.loading) return;
		// A current level of 0 is the title/menu screen; any higher value is a playable level.
		if (counter(2,0,false) > 0){
			//background
			canvas.setColor(backgroundColor);
			canvas.fillRect(bounds[0],bounds[1],
			bounds[2]-bounds[0],
			bounds[3]-bounds[1]);
			//map
			drawTiles(canvas);
			drawMap(canvas);
			drawSprites(canvas);
			if (this.messageTimer>0){
				// The message shows on one paint in four, while messageTimer counts down once per
				// paint.
				if ((counters[0]%4)>2){
					MainCanvas.drawShadowText(game.labels[10],
					(MainCanvas.screenWidth>>1), ((MainCanvas.screenHeight-30)>>1), 
					canvas, 0xFF0000, 0xFFFF00, Graphics.TOP|Graphics.HCENTER); 
				}
				messageTimer--;
			}
		}
		else{
			drawMap(canvas);
			drawTiles(canvas);
		}
		// The shake offset is undone before the HUD is drawn, so the HUD does not shake.
		canvas.translate(-1*this.shakeX, -1*this.shakeX);
		if (this.shakeTicks>0){
			this.shakeTicks--;
			// The offset flips sign on each paint while shakeTicks lasts, then returns to zero.
			this.shakeX*=-1;
		}
		else this.shakeX=0;
		if (counter(2,0,false) > 0 && !hideHUD){
			// With a 240 pixel map height and pos[1] of 100 this is 20-100*20/200 = 10.
			// viewport[9] must not be 40.
			int coinBar=(20-player.pos[1]*20/(viewport[9]-40));
			game.drawSprites(canvas,game.iconSprites,
				0,MainCanvas.screenHeight,player.speedScale,-1);	
			game.drawSprites(canvas,game.iconSprites,
				0,MainCanvas.screenHeight,player.lives,-1);	
			game.drawSprites(canvas,game.iconSprites,
				0,MainCanvas.screenHeight-coinBar,3,-1);	
			canvas.setColor(0);
			canvas.fillRect(barX,barY,barWidth,barHeight);
			canvas.setColor(0xFF0000);
			canvas.fillRect(barX+1,barY+1,barWidth-2,barHeight-2);
			canvas.setColor(0x00FF00);
			// The green width scales with health: with barWidth 22, health 5 of maxHealth 10 gives
			// 10 pixels. maxHealth must be nonzero.
			canvas.fillRect(barX+1,barY+1,
			  player.health*(barWidth-2)/player.maxHealth,barHeight-2);
			game.drawSpriteText(canvas,barX-7,barY,
			  player.ammo+"",false,bounds);					
		}
	}

	/**draws the overlay tile layer
	 * @param canvas device context*/
	private void drawTiles(Graphics canvas){
		if (grid==null) return;   
		// viewport[0] and viewport[1] serve as scratch for the first tile's screen position and
		// are overwritten on every draw pass.
		tileToScreen(viewport[10]-1,0,viewport);
		int col,y,x,row,value;
		x=viewport[0]+viewport[6]/4;
		y=viewport[1]+viewport[7];
		for (row = 0; row < viewport[11]; row++){
			int x1,y1;
			y1=y;x1=x;
			// Columns run from last to first. Each step moves left by layout[6] and down by
			// layout[7], so later tiles are drawn lower on screen.
			for(col=(viewport[10]-1);col>=0;col--){
				if ((value=((grid[row][col] >>layout[2]) & 
				masks[1])) > 0){
					if (counter(2,0,false) > 0) {
						if (value>1) x1+=viewport[6]/4*(value);
					}
					else x1=x1-viewport[6]/4+viewport[6];
					game.drawSpriteFrame(canvas,game.frameSets[spriteTypes[0][value-1]][0],
					x1,y1,counters[0],-1,bounds);
				}
				x1-=layout[6];y1+=layout[7];
			}
			x+=layout[9];y+=layout[8];
		}
	}

	/**draws tiles
	 * @param canvas device context*/
	private void drawMap(Graphics canvas){
		// title/menu screen
		if (counter(2,0,false)==0){
			canvas.setColor(0x339900);
			canvas.fillRect(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
			canvas.setColor(0);
			canvas.fillRect(2,2,MainCanvas.screenWidth-4,MainCanvas.screenHeight-4);
			if (game.showingTally) game.drawScores(canvas);								
			else game.drawDialogText(canvas,game.pageLines,game.mode);							
			return;
		}
		if (grid==null) return;   
		tileToScreen(viewport[4]-1,viewport[3],viewport);
		int col,y,x,value,tx,ty,row;
		x=viewport[0]+viewport[6];
		y=viewport[1]+viewport[7];
		// half tile size
		tx=layout[10]>>1;ty=layout[11]>>1;
		// For layout types below 2, centerCamera has already cut the row and column range to
		// the screen. Other types walk the whole map and test each cell against bounds.
		for (row = viewport[3]; row < viewport[5] ; row++) { 
			int y1,x1;
			y1=y;x1=x;
			for(col=(viewport[4]-1);col>=viewport[2];col--){
				//draw only near bounds
				if (layout[0]<2||
				((x1+tx>bounds[0]&&
				  y1+ty>bounds[1]&&
				  x1-tx<bounds[2]&&
				  y1-ty<bounds[3]))){
			  //draw only tile number >0
					if ((value=(((grid[row][col]) >> layout[1])&masks[0])*2) > 0&&
				  //only valid tile values 
				  value<=spriteTable.length) {
						// Tile id n takes two spriteTable entries: 2n-2 is the image drawn
						// here and 2n-1 is the blocked-quarters mask used by findBlocker. Id 3
						// gives value 6, image spriteTable[4], mask spriteTable[5].
						game.drawTile(canvas,spriteTable[value-2],x1,y1,bounds,0);					
					}
				}
				x1-=layout[6];
				y1+=layout[7];
			}
			x+=layout[9];
			y+=layout[8];
		}
	}

	/**draws sprites
	 * @param canvas device context*/
	private void drawSprites(Graphics canvas){
		//game might be loading
		if (grid==null) return;
		tileToScreen(viewport[4]-1,viewport[3],viewport);
		int col,y,x,row,tx,ty;
		x=viewport[0]+viewport[6]/2;
		y=viewport[1]+viewport[7]/2;
		// advance sprites index
		int idx=0;
		// half tile size
		tx=layout[10]>>1;
		ty=layout[11]>>1;
		for (row = viewport[3]; row < viewport[5] ; row++) { 
			int y1,x1;
			y1=y;x1=x;
			for(col=(viewport[4]-1);col>=viewport[2];col--){
				boolean drawSprite;
				drawSprite=false;
				if (layout[0]<2|| ((x1+tx>bounds[0]&&
				  y1+ty>bounds[1]&&
				  x1-tx<bounds[2]&&
				  y1-ty<bounds[3]))) drawSprite=true;
				// idx only moves forward, so sortedSprites must already be in the order cells
				// are visited here. A sprite is handled at the first visited cell at or past
				// its own row and column, and is passed over without drawing when that cell
				// lies off screen.
				if (counter(2,0,false) > 0){
					//draw sprites that matched this column and point
					while(idx<sortedSprites.size()){
						Sprite sprite=(Sprite)(this.sortedSprites.elementAt(idx));
						if(sprite.state[1]<row||(sprite.state[1]==row&&sprite.state[0]>=col)){
							if (drawSprite) sprite.draw(canvas,bounds);
						}	
						else break;
						idx++;
					}
				}
				x1-=layout[6];
				y1+=layout[7];
			}
			x+=layout[9];
			y+=layout[8];
		}
	}
	/**clear all sprites*/
	final void clearSprites(){
		sprites.removeAllElements();	
		sortedSprites.removeAllElements();
		game.releaseSprites(game.spriteList);
	}
	/**Returns pseudo-random between 0 (inclusive) and r (exclusive), unbounded if r is not positive
	 * @param r upper bound
	 * @return value*/
	protected final int nextRandom(int r) {
		int f=Math.abs(random.nextInt());
		if (r>0) return f % r;
		return f;
	}
	/**reads or sets a level state flag
	 * @param level level number, current level if negative
	 * @param r index
	 * @param f flag
	 * @param set set level state
	 * @return state, 0 after setting, 7 if unavailable */
	final byte levelState(int level, int r, int f, boolean set){
		// A negative level means the current level, read from counter 2.
		if (level<0) level=counter(2,0,false);
		byte[] a;
		// 7 is the unavailable result; applyEvents treats an index1 of 7 as having no events.
		if ((a=levelStates[level])==null) return 7;
		if (r<0||r>=a.length) return 7;
		if (a==null) return 0;
		if (set){
			a[r]=(byte)f;
			return 0;
		}
		return a[r];
	}
	/**game counter 
	 * index 0-3: byte counters packed in counters[1]
	 * index 4 and above: 16 bit counters packed in counters[2]
	 * @param index index
	 * @param value counter
	 * @param set set counter
	 * @return counter value */
	final int counter(int index,int value,boolean set){
		// Counter 0 holds the status read by update, counter 1 the trigger index passed to events,
		// and counter 2 the current level.
		int f=0;
		if (set){
			if (index<4){
				// counter(2,5,true) clears bits 16-23 of counters[1] and stores 5 there. value is
				// not masked, so anything outside 0..255 spills into the next field.
				index*=8;
				counters[1]= (counters[1]&
					~(0xff<<index))|
					(value<<index);
			}
			else {
				index*=16;
				counters[2]= (counters[2]&
					~(0xffff<<index))|
					(value<<index);
			}	
		}
		else {
			if (index<4){
				f=(counters[1]>> (8*index)) & (0xff);
			}
			else{
				f=(counters[2]>> (16*index)) & (0xffff);
			}
		}
		return f;
	}
	/**converts tile coordinates to the screen position of the tile center
	 * @param col column
	 * @param row row
	 * @param out coordinates returned (x,y), viewport if null
	 * @return coordinates */
	final short[] tileToScreen(int col,int row,short[] out){
		if (out==null) out=viewport;
		// On a plain grid with layout[6]=layout[8]=24, layout[7]=layout[9]=0 and 24 pixel tiles,
		// column 2, row 3 gives (48+12, 72+12) = (60, 84).
		out[0]=(short)(this.layout[6]*col+this.layout[9]*row);
		out[1]=(short)(this.layout[8]*row+this.layout[7]*(this.viewport[10]-col-1));
		out[0]+=layout[10]>>1;
		out[1]+=layout[11]>>1;
		return out;
	}
	/**insert sprite into list sorted by x op y coord
	 * @param aSprite sprite to add
	 * @return true if sprite added*/
	private boolean insertSprite(Sprite aSprite){
		// Sprites outside bounds are left out of the render list entirely.
		if (!aSprite.inView(this.bounds)) return false;
		if (sortedSprites.size()==0) sortedSprites.addElement(aSprite);
		else {
			int coordA=aSprite.getCoord(layout[0]);
			int indexA=0;
			int indexB=sortedSprites.size()-1;
			// binary sorted
			int indexC=(indexA+indexB)/2;
			// Keeps sortedSprites ascending by getCoord. A sprite equal to the first goes in front
			// of it; one at or past the last is appended.
			if (coordA<=((Sprite)this.sortedSprites.elementAt(0)).getCoord(layout[0]))
			 sortedSprites.insertElementAt(aSprite,0);
			else if (coordA<((Sprite)this.sortedSprites.elementAt(indexB)).getCoord(layout[0])){ 
				// advance to index
				while((indexB-indexA)>1){	  
					int coordC=((Sprite)this.sortedSprites.elementAt(indexC)).getCoord(layout[0]);
					if (coordA==coordC) {
						indexA=indexC;
						break;
					}
					else if (coordA>coordC) indexA=indexC;
					else indexB=indexC;
					indexC=(indexA+indexB)/2;
				}
				// The search narrows until indexA is below coordA and indexB above it, or stops on
				// an equal element. Inserting at indexA+1 keeps the order, with ties placed after
				// the match.
				sortedSprites.insertElementAt(aSprite,indexA+1);
			}
			else sortedSprites.insertElementAt(aSprite,indexB+1);
		}
		return true;
	}
	/**load game state
	 * @param alert alert
	 * @return true if loaded*/
	final boolean load(boolean alert)  {
		// Declining the prompt returns true without touching the game state.
		if (alert) if (!game.askConfirm(game.getLocalizedText(6,-1))) return true;
		game.clearGameState(this);
		boolean loaded=false;
		ByteArrayInputStream bytein;
		DataInputStream dataIn;
		RecordStore recordStore=null;
		int count;
		try{
			// This makes the next update run a wipe transition and reset keys.
			saving=true;					
			recordStore=RecordStore.openRecordStore(recordStoreName,true);
			// read into array
			byte[] data;
			// Record IDs start at 1. Only the first record with data is read, and the break ends
			// the loop even when parsing it failed.
			for(count=1;count<recordStore.getNextRecordID();count++){
				if (recordStore.getRecordSize(count)<=0||(data=recordStore.getRecord(count))==null) continue;  
				bytein =
				new ByteArrayInputStream(data,0,data.length);      
				dataIn = new DataInputStream(bytein);
				try{
					// The field order must match save: boolean, byte, int.
					soundOn=dataIn.readBoolean();
					stage=dataIn.readByte(); 
					player.score=dataIn.readInt();
					// A column of -1 keeps the player's position and only swaps its frames.
					if (startLevel(counter(2,0,false),-1,-1,0)){
						centerCamera(player.pos[0],player.pos[1],false,true);
						// Status 3 makes the next update go straight to running without firing the
						// entry triggers.
						counter(0,3,true);
						loaded=true;
						this.stopped=false;
					}
				}
				catch(Exception ignore){
				}
				dataIn.close();
				break;
			}
			// close stores
			recordStore.closeRecordStore();
		}
		catch (Exception e){
		}
		return loaded;
	}   
	/**loads and starts a level
	 * @param mode level
	 * @param playerX player column, negative keeps the player
	 * @param playerY player row
	 * @param dir player direction
	 * @return true if started
	 */
	final boolean startLevel(int mode,int playerX,int playerY,int dir){
		// paint returns early while this is set, so a half-built level is never drawn.
		loading=true;
		clearSprites();
		//load level
		if (!game.loadLevel(mode,this,true)) {
			// On failure the level number is formatted into label 9 and the game stops.
			String[] template={""+mode};
			game.showText(game.formatTemplate(
			  game.labels[9],template),null);
			stopped=true;
			loading=false;
			return false;
		}	
		if (mode>0) game.releaseSprites(game.menuItems);
		else game.loadFrameSet(4,game.menuItems,true);
		counters[0]=1;
		//tile size from layout type
		switch(layout[0]){
			// Sizes are scaled against 24. Type 2 with layout[10]=44 gives 44*24/44 = 24; with 66
			// it gives 36.
			case 2:
				tileSize[0]=tileSize[1]=(byte)(layout[10]*24/44);
				break;
			case 3:
				tileSize[0]=tileSize[1]=(byte)(layout[10]*24/42);
				break;
			case 4:
				tileSize[0]=tileSize[1]=(byte)(layout[10]*24/33);
				break;
			case 5:
				tileSize[0]=tileSize[1]=layout[10];
				break;        
			default: 
				tileSize[0]=layout[10];
				tileSize[1]=layout[11];
		}
		if (mode==4) bossTimer=-1;//reset
		// The level number goes into an 8-bit field, so it must be 0..255. counters[2] is cleared
		// after it.
		counter(2,mode,true);
		counters[2]=0;  
		if (spriteTypes[1].length>0){
			//default appearance
			byte spriteType=spriteTypes[1][0];
			// A negative playerX keeps the player's position and state and only swaps its
			// appearance.
			if (playerX>=0) {
				player.init(playerX,playerY,//column,row
					game.frameSets[spriteType],//frames
					game.groupIds[spriteType],//flags
					0,
					null);
				player.setFrame(dir,0);
				player.state[10]=4;
			}    
			else {
				player.frames=game.frameSets[spriteType];
				player.flags=game.groupIds[spriteType];
			}
		}
		sprites.removeAllElements();           
		// On a first visit every level state entry starts at 1, and status 2 makes update run
		// trigger 0 and then trigger 1. On a later visit status 1 runs only trigger 1.
		if (levelStates[mode]==null){
			// load level state array
			this.levelStates[mode]=new byte[spawnPoints.length+1];
			// set all tiles active
			for(int i=0;i<this.levelStates[mode].length;i++) levelStates[mode][i]=1;     
			counter(0,2,true);
		}
		else counter(0,1,true);
		int col,row,sprite,type,flags;
		int[][] frames;
		for (row = 0; row < grid.length; row++) {
			for (col = 0; col < grid[row].length; col++) {
				// Each grid cell packs its fields by shift and mask: layout[1]/masks[0] map
				// tile, layout[2]/masks[1] overlay, layout[3]/masks[2] 1-based index into
				// spriteTypes[1], layout[4]/masks[3] type.
				sprite=(grid[row][col]>>layout[3])&masks[2];
				type=(grid[row][col]>>layout[4])&masks[3];
				if (sprite> 0 || type> 0 ){
					frames=null;
					flags=0;
					if (sprite>0){
						sprite=spriteTypes[1][sprite-1];
						flags=game.groupIds[sprite];
						frames=game.frameSets[sprite];
					}
					// Bits 4-9 of the frame flags choose the class. A cell with a type but no
					// sprite has flags 0 and becomes a plain decoration with null frames.
					switch((flags>>4)&63){
					  case 1: 
					  case 2:
						Cat catSprite=new Cat(this,null);
						catSprite.init(col,row,frames,flags,type,levelStates[mode]);	
						catSprite.reset();
						sprites.addElement(catSprite);                            
						break;
					  case 5:
						Dog dog=new Dog(this,sprite,(byte)col,(byte)row);
						sprites.addElement(dog);
						break;
					  case 6:
					  case 12:
						Rat rat=new Rat(this,sprite,(byte)col,(byte)row);
						sprites.addElement(rat);
						break;
					  case 7:
					  case 8:
					  case 11:
					  case 13:
					  case 14:
					  case 18:
					   Nest nest=new Nest(this,sprite,(byte)col,(byte)row);
					   // Kind 8 becomes the player's owner, and the start position is two
					   // columns to its right.
					   if ((flags>>4&63)==8) {
							  player.owner=nest;
							  startX=(byte)(col+2);
							  startY=(byte)(row);
							  player.reset();
						 }
						// Kinds 11 and 18 spawn their cat at once.
						if (((flags>>4)&63)==11||((flags>>4)&63)==18) 
						 nest.spawnCat();   
						sprites.addElement(nest);
						break;                            
					  default:
						Sprite decoration=new Sprite(this,0,0);
						decoration.init(col,row,frames,flags,type,levelStates[mode]);
						sprites.addElement(decoration);
						break;   
					}																				   
				}
			}           
		}	
		if (mode>0){
			// Levels above 1 clear the one-shot flags, so the stage-0 text in update can only show
			// on levels 0 and 1.
			if (mode>1) for(int m=0;m<oneShot.length;m++) oneShot[m]=0;
			backgroundColor=spawnPoints[0][0];
			centerCamera(this.startX,this.startY+1,true,true);
		}
		else centerCamera(0,0,true,true);
		loading=false;
		return true;
	}

	/**loads the sound option from persistent storage*/
	final void loadOptions(){
		try{
			saving=true;
			RecordStore recordStore=RecordStore.openRecordStore(recordStoreName,true);
			byte[] data;
			for(int count=1;count<recordStore.getNextRecordID();count++){
				if (recordStore.getRecordSize(count)<=0||(data=recordStore.getRecord(count))==null) continue;
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data,0,data.length));
				try{
					soundOn=dataIn.readBoolean();
				}
				catch(Exception ignore){
				}
				dataIn.close();
				break;
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e){
		}
	}

	/**clears all game progress
	 * @return true*/
	final boolean resetGame(){
		for(int i=0;i<levelStates.length;i++) levelStates[i]=null;
		for(int i=0;i<eventFlags.length;i++) eventFlags[i]=0;
		for(int i=0;i<counters.length;i++) counters[i]=0;
		stopped=false;
		// Status 4 goes straight to running. Setting oneShot to 1 re-arms the intro text, and the
		// zeroed counters put the current level at 0.
		counter(0,4,true);
		player.score=0;
		stage=0;
		for(int i=0;i<oneShot.length;i++) oneShot[i]=1;
		return true;
	}

	/**checks a sprite for collision with other sprites and walls, returns first match
	 * @param col x position
	 * @param row y position
	 * @param spriteWidth sprite half width
	 * @param spriteHeight sprite half height
	 * @param hitMember moving sprite
	 * @param checkWall unused
	 * @return hit */
	final Sprite findBlocker(int col,int row,int spriteWidth,int spriteHeight,Sprite hitMember,boolean checkWall){
		//world coordinates
		short[] thisPos=screenToTile(col,row,null,false);
		// With align false, screenToTile returns world pixels rather than tile indices.
		short tx=thisPos[0];
		short ty=thisPos[1];
		//destination column, row
		int destCol=thisPos[0]/this.tileSize[0];
		int destRow=thisPos[1]/this.tileSize[1];
		//thisPos=bounds object
		thisPos=new short[]{(short)(tx-spriteWidth),
					  (short)(ty-spriteHeight),
					  (short)(tx+spriteWidth),
					  (short)(ty+spriteHeight)};
		//out of bounds test
		if (thisPos[0]>=0&&thisPos[2]<viewport[10]*tileSize[0]){
			if (thisPos[1]>=0&&thisPos[3]<viewport[11]*tileSize[1]){
				// Checks run in order: the player, other sprites in list order, then walls. A
				// sprite hit returns that sprite, a wall hit returns hitMember itself, and no hit
				// returns null.
				if (hitMember!=player&&player.collides(thisPos,destCol,destRow)) return player;
				for(col=0;col<this.sprites.size();col++){
					//check collision by passing this sprite bounding box
					Sprite aSprite=(Sprite)this.sprites.elementAt(col);
					if (aSprite!=hitMember&&aSprite.collides(thisPos,destCol,destRow)){
						return aSprite;
					}                    
				}
				// half tile width
				byte fromMiddleWidth = (byte)(tileSize[0]>>1);
				// half tile height
				byte fromMiddleHeight = (byte)(tileSize[1]>>1);
				// x pixels from tile center to sprite center
				int xToCenter = tx - (destCol *tileSize[0] + fromMiddleWidth);
				// y pixels from tile center to sprite center
				int yToCenter = ty - (destRow * tileSize[1] +fromMiddleHeight);
				// Picks the 2x2 tiles on the side of the tile where the center lies. With 24 pixel
				// tiles and tx 30: destCol 1, xToCenter -6, borderLeft -1, min_x 0, so columns 0
				// and 1 are tested.
				int borderLeft=-1;
				int borderTop=-1; 
				// x,y origin of tile
				int min_x = (destCol - 1) * tileSize[0];
				int min_y = (destRow - 1) * tileSize[1];
				if (xToCenter > 0) {
					borderLeft++;
					min_x += tileSize[0];
				}
				if (yToCenter > 0) {
					borderTop++;
					min_y += tileSize[1];
				}                      
				// tile quarter offsets
				byte[][] compassPoint={{0,0},{fromMiddleWidth,0},{fromMiddleWidth,fromMiddleHeight},{0,fromMiddleHeight}}; 			 
				//search tile height
				for (col=0;col<2;col++){
					//search tile width
					for(row=0;row<2;row++){
						// In these loops col counts rows and row counts columns. Neighbours
						// outside the grid are skipped, not treated as walls.
						if (((destCol+borderLeft+row)<0)||(destCol+borderLeft+row)>=(this.viewport[10])||
						 (destRow+borderTop+col)<0||(destRow+borderTop+col)>=(this.viewport[11])){
								continue;	
						}
						//Rectangle bounds of the tile
						short[] checkLoc=new short[]{(short)(min_x+row*tileSize[0]),(short)min_y,0,0};
						// Right
						checkLoc[2]=(short)(checkLoc[0]+tileSize[0]);
						// Bottom
						checkLoc[3]=(short)(checkLoc[1]+tileSize[1]);
						if (MainCanvas.intersects(thisPos,checkLoc)){//if hits
							int tile=((grid[destRow+borderTop+col][destCol+
							  borderLeft+row]>>layout[1])
							  &masks[0])*2;
							if (tile != 0) {
								//hits wall tile item returned
								if (tile<2) return hitMember;
								else if (this.spriteTable[tile-1]==15) return hitMember;
								else if (this.spriteTable[tile-1]==0) continue;
								//test each blocked quarter of the tile
								for (int quadval=0;quadval<4;quadval++){
									// Bit q blocks quarter q in compassPoint order: top-left,
									// top-right, bottom-right, bottom-left. Each quarter shrinks
									// by 2 pixels per side, so 24 pixel tiles test 8 by 8 boxes.
									if ((this.spriteTable[tile-1]>>quadval&1)==0) continue;
									short[] cornerLoc=new short[]{
								 (short)(2+min_x+row*tileSize[0]+compassPoint[quadval][0]),
								 (short)(2+min_y+compassPoint[quadval][1]),0,0};
									 cornerLoc[2]=(short)(cornerLoc[0]+fromMiddleWidth-4);
									 cornerLoc[3]=(short)(cornerLoc[1]+fromMiddleHeight-4);								 						
									if (MainCanvas.intersects(thisPos,cornerLoc)) return hitMember;
								}
							}
						}
					}
					min_y+=tileSize[1];
				}
				return null;
			}
			//top or bottom edge: bouncing sprites reverse vertically
			if (hitMember.getKind()<3){  
				hitMember.dy*=-1;
				// Kinds below 3 must be Cat instances. Direction d becomes 12-d, so 2 becomes 10.
				Cat a=(Cat)hitMember;
				if (a.direction!=3&&a.direction!=9){
					a.direction=(byte)(12-a.direction);
				}
				else a.direction=(byte)Math.abs(a.direction-12);
				return null;
			}
			// Other kinds get the edge reported as a wall hit.
			return hitMember;
		}
		//left or right edge: bouncing sprites reverse horizontally
		if (hitMember.getKind()<3){  
			hitMember.dx*=-1;
			Cat a=(Cat)hitMember;
			if (a.direction!=0&&a.direction!=6){
				// d above 6 becomes 18-d and d below 6 becomes 6-d, so 8 becomes 10 and 2 becomes
				// 4. 0 and 6 swap.
				if (a.direction>6) a.direction=(byte)(18-a.direction);
				else if (a.direction<6) a.direction=(byte)(6-a.direction);
			}
			else a.direction=(byte)Math.abs(a.direction-6);
			return null;
		}
		return hitMember;
	}

	/**row, column from world x,y
	 * @param x x position
	 * @param y y position
	 * @param out destination
	 * @param align align
	 * @return coords */
	final short[] screenToTile(int x,int y,short[] out,boolean align){
		if (out==null) out=viewport;
		// This inverts the projection in tileToScreen, and the layout denominators must be
		// nonzero. With align the result is a tile index, with -1 for negative positions. Without
		// align the numerator is scaled by tileSize, giving pixels.
		int val=(this.layout[7]*x+this.layout[6]*y-
			this.viewport[10]*
			this.layout[7]*this.layout[6]);
		if (!align) val*=tileSize[1];
		//-1 when off the map
		if (val<0&&align) out[1]=-1;
		else out[1]=(short)(val/
			(layout[7]*layout[9]+
			layout[6]*layout[8]));
		val=(this.layout[8]*x
			-this.layout[9]*y
			+this.layout[9]*this.layout[7]*
			this.viewport[10]);
		if (!align) val*=tileSize[0];
		//-1 when off the map
		if (val<0&&align) out[0]=-1;
		else out[0]=(short)(val/
			(layout[6]*layout[8]+layout[9]*layout[7]));
		return out;
	}
	final boolean confirmStart(boolean start){
		if (start) {
			if (!game.askConfirm(game.getLocalizedText(7,-1))) return false; 
			game.clearGameState(this);
		}
		return true;
	}
	/**main game loop
	 * @param key pressed key
	 * @return true if stopped or the level has no script*/
	final boolean update(int key) {
		if (this.stopped){
			return true;
		}
		counters[0]++;
		int status=counter(0,0,false);
		// Set by record store access or a warp. It wipes out and back in and resets keys once.
		if (saving){
			game.wipeTransition(-1);
			saving=false;
			game.wipeTransition(1);
			game.resetKeys();
		}
		//main loop state
        switch(status) {
            // These cases fall through in order: status 2 runs trigger 0 then trigger 1, status 1
            // runs trigger 1, and both then reach the switch to status 4.
            case 2:
				runTriggers(0,true);
				animate(0);
			case 1:
				runTriggers(1,true);
				animate(0);
				dirtyRect |= 3;
			case 3:
				counter(0,4,true);
				break;
			case 4:
				if (counter(2,0,false) > 0){
					if (this.stage==3||this.stage==7&&!this.bossSpawned){
						if (counters[0]%300==0) {
							this.bossSpawned=true;
							// Stage 3 arms 15 ships, stage 7 arms one.
							if (this.stage==3) this.bossTimer=15;
							else this.bossTimer=1;
						}
						// One Ship is added every 150 ticks while bossTimer is positive, 50 pixels
						// past the map's right edge at y 30, 50 or 70.
						if (bossTimer>0&&counters[0]%150==0){
							bossTimer--;
							Ship ship=new Ship(this,viewport[8]+50,
						 (30+this.nextRandom(3)*20),50);
							sprites.addElement(ship);
						}
					}
					player.tick(key);
					animate(0);
					// level script
					if (script==null) return true;
					// script[0][0] picks the completion rule: 1 means no kind 1 or 2 sprites left,
					// 2 means inventory[4] is at least 10, 3 means inventory[4] is above 0, and 0
					// needs only the enemy check below.
					int action=Integer.parseInt(script[0][0]);
					boolean complete=true;
					switch(action) {
						case 0:
							break;
						case 1:
							for(int i=0;i<this.sprites.size();i++){
								Sprite a=(Sprite)this.sprites.elementAt(i);
								if (a.getKind()==2||a.getKind()==1){
									complete=false;
									break;
								}
							}
							break;
						case 2:
							if (player.inventory[4]<10)
							complete=false;
							break;
						case 3:
							if (player.inventory[4]<=0) complete=false;
							break;
					}
					//actions 0 and 1 also require all enemies to be gone
					if (action==0||action==1){
						for(int i=0;i<this.sprites.size();i++){
							Sprite a=(Sprite)this.sprites.elementAt(i);
							if ((a.getKind()>=5&&a.getKind()<=7)||
								(a.getKind()>=11&&a.getKind()<=14)){
								if (a.state[10]!=-1){
									complete=false;
									break;
								}
							}
						}
					}
					if (complete){
						game.showText(game.labels[12],null);
						// stage counts cleared levels, and the next level loaded is stage+1.
						stage++;
						player.computeScore();
						// After the seventh stage, a score of 1000 or more continues to level 8;
						// otherwise the game ends. After the eighth it always ends.
						if (stage == 7) {
							if (player.score>=1000){					
								// Level 0 is loaded before the dialog, and the next level after
								// it.
								startLevel(0,0,0,0);
								game.showTally();
								game.showDialog((byte)1);
								startLevel(stage+1,0,0,0);
								player.clearInventory();
								return false;
							}
							game.showText(game.labels[13],null);	
							//clear display
							clearSprites();
							startLevel(0,0,0,0);
							game.showTally();
							game.showDialog((byte)3);
 							game.clearGameState(this);
							game.loadFrameSet(1,game.spriteList,true);
							game.screen = 100;
							return false;
						}
						else if (stage == 8) {
						  game.showText(game.labels[13],null);	
						  //clear display
						  clearSprites();
						  startLevel(0,0,0,0);
						  game.showTally();
  						  game.showDialog((byte)3);
  						  game.clearGameState(this);
						  game.loadFrameSet(1,game.spriteList,true);
						  game.screen = 100;
						  return false;
						}
						else {
							startLevel(0,0,0,0);
							game.showTally();
							game.showDialog((byte)1);
							startLevel(stage+1,0,0,0);
							player.clearInventory();
						}						
					   
					}
					break;
				}
				centerCamera(0,0,true,true);
				break;
			// Status 5 skips the render list rebuild and the refresh.
			case 5:
				return false;
		}
		//insert sprites in render list
		sortedSprites.removeAllElements();           
		// The render list is rebuilt from scratch every tick, with the player first.
		insertSprite(player);
		for(int i=0;i<this.sprites.size();i++){
			insertSprite((Sprite)this.sprites.elementAt(i));
		}
		//status
		if (this.stage==0&&this.oneShot[0]>0) {
			game.showText(game.splitLines(this.script[0][1])[0],null);
			this.oneShot[0]=0;
		}
		game.refresh();			
		return false;
	}
	/**performs sprite animations
	 * @param key pressed key*/
	private void animate(int key){
		for(int i=0;i<this.sprites.size();i++){
			Sprite a=(Sprite)this.sprites.elementAt(i);
			a.tick(key);
		}
	}

	/**saves sound option, stage and score to persistent storage
	 * @return true if save successful*/
	final boolean save()  {
		boolean success=false;
		RecordStore recordStore=null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		try{
			//player data
			try{
				dataOut.writeBoolean(soundOn);
				dataOut.writeByte(stage);
				dataOut.writeInt(player.score);
				// Deleting leaves only the new record. When no store exists yet the exception is
				// caught and the save continues, because the data is already written.
				RecordStore.deleteRecordStore(recordStoreName);
			}
			catch (Exception e) {
			}
			finally {
				// Closing flushes before toByteArray reads the bytes.
				dataOut.close();                  
			}
			//write status data to stores
			byte[] data=bytesOut.toByteArray();
			recordStore=RecordStore.openRecordStore(recordStoreName,true);
			recordStore.addRecord(data,0,data.length);
			recordStore.closeRecordStore();  
			success=true;	
		}
		catch (Exception e){
			// A failed add leaves the store open; closing it lets the next save delete it.
			try{
				recordStore.closeRecordStore();
			}
			catch (Exception ignore){
			}
		}
		return success;
	}
	/**
	 * With use_axial the target is a tile, converted to its screen position; otherwise tileX and
	 * tileY are pixels. Returns true when the visible ranges were recomputed.
	 */
	final boolean centerCamera(int tileX,int tileY,boolean use_axial, boolean update){
		if (use_axial){
			tileToScreen(tileX,tileY,viewport);
			tileX=viewport[0];
			tileY=viewport[1];
		}
		short oldX=viewport[6];
		short oldY=viewport[7];
		// The offset puts the target at the center of bounds, then is clamped to the map edges. On
		// a 176 pixel wide screen, target 50 gives 38, clamped to 0; on a 400 pixel map, target
		// 380 gives -292, clamped to -224.
		viewport[6]= (short)(((bounds[2]+bounds[0])>>1) - tileX);
	  //clamp to left edge
		if (viewport[6]>bounds[0]) viewport[6]=bounds[0];
	  //clamp to map width
		if (bounds[2]-viewport[6]>viewport[8]) viewport[6]=(short)(bounds[2]-viewport[8]);
		viewport[7]= (short)(((bounds[3]+bounds[1])>>1) - tileY);
		//clamp to top edge
		if (viewport[7]>bounds[1])viewport[7]=bounds[1];
		//clamp to map height
		if (bounds[3]-viewport[7]>viewport[9])viewport[7]=(short)(bounds[3]-viewport[9]);
		//redraw when scrolled
		if (update||oldX!=viewport[6]||oldY!=viewport[7]){
			if (layout[0]<2){
				// The end column and row round up, so a partly visible tile is included.
				viewport[2]=(short)((bounds[0]-viewport[6])/layout[10]);
				viewport[4]=(short)((bounds[2]-viewport[6]+layout[10]-1)/layout[10]);
				viewport[3]=(short)((bounds[1]-viewport[7])/layout[11]);
				viewport[5]=(short)((bounds[3]-viewport[7]+layout[11]-1)/layout[11]);
				//bounds check
				if (viewport[2]<0) viewport[2]=0;
				if (viewport[3]<0) viewport[3]=0;
				if (viewport[5]>viewport[11]) viewport[5]=viewport[11];
				if (viewport[4]>viewport[10]) viewport[4]=viewport[10];
			}
			else{
				// Other layout types keep the whole map in range and cull each cell while drawing.
				viewport[2]=viewport[3]=0;
				viewport[4]=viewport[10];
				viewport[5]=viewport[11];
			}
			dirtyRect|=1;
			return true;
		}
		return false;
	}

	/**event processing
	 * bits 28-31 trigger, bits 24-26 index (0 matches any),
	 * bit 27 set compares the index with index2, else with index1,
	 * bits 20-23 action: 1 warp to level, column, row, direction;
	 * 8 set level state flag
	 * @return true if an event was triggered
	 */
	final boolean applyEvents(int[] events,int eventId,int index1,int index2,String[] text, Sprite sprite){
		// 7 is the unavailable result from levelState.
		if (events==null||index1==7) return false;
		boolean triggered=false;
		for(int m=0;m<events.length;m++){
			if(((events[m]>>28)&15)==eventId){
				int index=(events[m]>>24)&7;
				if (index==0||((((events[m]>>27)&1)!=0)?(index==index2):(index==index1))){
					// Event 4 resets the player frame and keys and counts as triggered even when
					// its action does nothing.
					if (eventId==4){
						player.setFrame(player.state[9],0);
						game.resetKeys();
						triggered=true;
					}
					int action = events[m]>>20&15;
					switch(action){
						case 1:
							//warp
							int mode=(events[m]>>12)&255;
							int col=(events[m]>>7)&31;
							int row=(events[m]>>2)&31;
							int direction=events[m]&3;
							// Trigger 3 runs while the old level is still loaded.
							runTriggers(3,true);
							animate(0);
							saving=true;
							//load triggered level/start column,row,direction
							startLevel(mode,col,row,direction);
							// Only the player is in the render list until the next update rebuilds
							// it, so the old level's sprites are not drawn.
							sortedSprites.removeAllElements();            
							insertSprite(player);
							dirtyRect= 127;
							// Returns at once; the remaining events belong to the level just left.
							return true;
						case 8:
							//set
							int level=counter(2,0,false);
							//level of the stored flag
							int store=(events[m]>>10)&255;
							//tile
							int tile=events[m]&31;
							//state flag
							int flag=(events[m]>>5)&31;
							// store is 0..255, tile and flag are 0..31. Levels never visited have
							// no state array and are skipped.
							if (levelStates[store]==null) break;
							// A flag of 0 leaves the entry unchanged, but sprites are still
							// updated.
							if (flag>0) this.levelStates[store][tile]=(byte)flag;
							//update sprites of the current level
							if (store!=level) break;
							for(int m3 =0;m3<this.sprites.size();m3++){
								Sprite a=(Sprite)this.sprites.elementAt(m3);
								if(a.state[8]==tile) a.state[7]=-1;
							}
							break;
						default:
							break;
					}

				}
			}
		} 
		return triggered;
	}

	private void runTriggers(int index,boolean self){
		int trigger=counter(1,0,false);
		//check level events
		if (self){
			if (spawnPoints!=null){
				// Level events come from spawnPoints[0], matched against level state entry 0 and
				// the trigger counter. script must be set whenever spawnPoints is.
				applyEvents(spawnPoints[0],
					index,
					levelState(-1,0,0,false),
					trigger,script[0],null);
			}
			return;
		}
		// Otherwise the global table is checked with the trigger counter as both indices.
		applyEvents(game.indexTable,
			index,
			trigger,trigger,
			game.labels,null);
	}

}
