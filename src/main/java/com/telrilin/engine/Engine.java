/*
 * Runs a sprite-drawing loop on its own thread and feeds touches and frame time to an
 * EngineListener. run builds the paints, may show a loading image, loads the textures of
 * registered sprites, then repeats: sleep 10 ms, dispatch queued touches, apply a pending text
 * clear, call process, merge queued sprites, and draw backgrounds, 15 layers and texts. Touches
 * from other threads are scaled to logical view units and pass through a synchronized ring buffer.
 * After loading, addSprite queues instead of inserting, so sprites join the table only on the loop
 * thread, between process and draw.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Engine implements Runnable{
	private final static boolean LOG_VERBOSE = false;
	
	public interface EngineListener{
		public void process(long ticks);
		public void touchDown(float x,float y);
		public void touchUp(float x,float y);
	}
	
	private class EngineEvent{
		public static final int MOUSE_DOWN = 1;
		public static final int MOUSE_UP = 2;
		
		public int eventType = 0;
		public float x;
		public float y;
		public EngineEvent(int type, float xx,float yy){
			x = xx;
			y = yy;
			eventType = type;
		}
	}
	
	private class Events{
		/**
		 * Ring buffer: start is the next write slot, end the next read slot, and start equal to
		 * end means empty.
		 */
		EngineEvent[] pool = new EngineEvent[200];
		
		int start = 0; 
		int end = 0;
		
		public synchronized void addEvent(EngineEvent e){
			pool[start++] = e;
				
			
			start%=pool.length;
		}
		
		public synchronized EngineEvent getEvent(){
			if (start==end) return null;
			EngineEvent result = pool[end];
			end++;
			end%=pool.length;
			
			return result;
		}
	}
	
	private Context context	;
	private SurfaceHolder holder;
	private int width;
	private int height;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Screen pixels per logical unit, set in init; draws multiply by them and touches divide by
	 * them.
	 */
	private float xResizeCoef;
	private float yResizeCoef;
	/**
	 * Stays false until the first loop pass ends, so touches before the first frame are dropped.
	 */
	private boolean eventsUnlocked = false;
	private Paint fillPaint;
	private Paint topPaint;
	private Paint loadingPaint;
	private Paint loadingTextPaint;
	private Paint textPaint; 
	private Paint drawPaint; 
	
	EngineListener listener = null;
	
	Thread engineThread = null;
	/**
	 * Makes the body of run execute once per Engine, even if run is called again.
	 */
	private boolean runOnce = false;
	private boolean engineRun = true;
	private boolean enginePaused = false;
	/**
	 * While true, addSprite inserts straight into spriteTable; run clears it just before the loop
	 * starts.
	 */
	private boolean engineLoading = true; 
	
	
	private long engine_time =0;
	private long engine_last_time = 0;
	
	private Hashtable<String,Texture> textureTable = new Hashtable<String,Texture>();
	private Hashtable<String,Sprite> spriteTable = new Hashtable<String,Sprite>();
	//invisible buttons
	private Hashtable<String,InvisibleButton> buttons = new Hashtable<String,InvisibleButton>();
	//on screen texts
	private ArrayList<Text> texts = new ArrayList<Text>();
	//add to the end of processing
	private Hashtable<String,Sprite> toAdd = new Hashtable<String,Sprite>();
	private ArrayList<Sprite> backgrounds = new ArrayList<Sprite>();
	private int backgroundColor = Color.WHITE;
	
	private Sprite loadingSprite;
	private String loadingTexture = null;
	
	private int itemsToLoad = 1;
	public static int loadingSize = 1;
	private int loadedItems = 0;
	
	Events events = new Events();
	
	private boolean showLoadingScreen = true;


	/**
	 * Built lazily by draw as 15 lists keyed 0..14, and set back to null by freeMemory.
	 */
	Hashtable<Integer,ArrayList<Sprite>> layers = null;
	
	public void addButton(String name, float x, float y, float width,float height){
		buttons.put(name, new InvisibleButton(x,y,width,height));
	}
	
	public boolean isButtonPressed(String name,float x,float y){
		InvisibleButton button = buttons.get(name);
		if (button == null) { 
			return false;
		}
		// Edges do not count: a button at x 10 with width 20 matches x strictly between 10 and 30.
		return x>button.x && y>button.y &&
			   x<button.x+button.width && y<button.y+button.height;
	}
	
	public void clearButtons(){
		buttons.clear();
	}
	
	public void showLoadingScreen(boolean value){
		showLoadingScreen = value;
	}
	
	public Engine(Context cont, SurfaceHolder holder, int view_width, int view_height){
		context = cont;
		this.holder = holder;
		this.width = view_width;
		this.height = view_height;
		
		screenWidth = this.holder.getSurfaceFrame().width();
		screenHeight = this.holder.getSurfaceFrame().height();
		
		// Swaps the surface sizes when its orientation differs from the view's: a 480x800 surface
		// with an 800x480 view gives screen 800x480.
		if ((screenWidth<screenHeight)!=(view_width<view_height)){
			int tmp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmp;
		}
	}	
	
	
	public void setBackgroundColor(int color){
		this.backgroundColor = color;
		if (fillPaint!=null) fillPaint.setColor(backgroundColor);
	}
	
	public int getScreenWidth(){
		return screenWidth;
	}
	
	public int getScreenHeight(){
		return screenHeight;
	}
	
	public int getBackgroundColor(){
		return this.backgroundColor;
	}
	
	public void stopAndExit() {
		engineRun = false;
	}
	

	public boolean hasTexts(){
		return texts.size()>0;
	}
	
	public void start(){
		engineThread = new Thread(this);
		engineThread.start();
	}
	
	public void pause(){
		enginePaused = true;
		SoundManager.stopAll();
	}
	
	public void resume(){
		enginePaused = false;
	}
	
	public void setEngineListener(EngineListener listner){
		this.listener = listner;
	}
	
	public Thread getEngineThread(){
		return engineThread;
	}
	
	@Override
	public void run() {
		
		if (runOnce) return;
		runOnce = true;
		init();
		
		try {
			// load waits until setLoadingImage supplies a name or stopAndExit is called.
			if (showLoadingScreen)	load();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only textures used by sprites already in spriteTable are loaded here; others load when a
		// sprite first needs them.
		initTextures();
		try {
			engineLoading = false;
			engine_last_time = System.currentTimeMillis();
			while(engineRun){
				// engine_last_time is reset after each sleep, so delta covers the previous pass's
				// work but not its sleep or pause: 16 ms of work gives 16 though about 26 ms
				// passed.
				long engine_delta_time = System.currentTimeMillis()-engine_last_time;
				engine_time += System.currentTimeMillis()-engine_last_time;
				
				// Sleeps at least once per pass and keeps polling while paused, so a paused engine
				// calls neither process nor draw.
				do {
					Thread.sleep(10);
					engine_last_time = System.currentTimeMillis();
				} while (enginePaused&&engineRun);
				if (!engineRun) break;
				while (true) {
					EngineEvent e = events.getEvent();
					if (e==null) break;
					// Once stopped, the queue is still drained but nothing is dispatched.
					if (!engineRun) continue;
					switch (e.eventType) {
						case EngineEvent.MOUSE_DOWN:
							// A listener must be set before the loop runs; an exception here ends
							// the loop and leads to freeMemory.
							listener.touchDown(e.x, e.y);
							break;
						case EngineEvent.MOUSE_UP:
							listener.touchUp(e.x, e.y);
							break;
					}
				}
				// The clear runs before process, so texts added during process survive to this
				// pass's draw.
				clearTextInternal();
				listener.process(engine_delta_time);
				// Merged after process, so sprites queued during process are drawn in the same
				// pass.
				addSprites();
				if (engineRun) draw();
				eventsUnlocked = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Reached when the loop stops or throws: all texture bitmaps are recycled and every table
		// is emptied.
		freeMemory();
	}
	
	public void reload() throws IOException, InterruptedException{
		load();
		initTextures();
	}
	
	private void load() throws IOException, InterruptedException{
		while (engineRun&&loadingTexture==null) Thread.sleep(10);
		if (!engineRun) return;
		// The loading image is sized to the logical view and held as RGB_565.
		Texture texture = new Texture(loadingTexture,width,height);
		texture.mConfig = Bitmap.Config.RGB_565;
		texture.loadTexture(context);
		texture.preCalculateIdx(xResizeCoef, yResizeCoef);
		loadingSprite = new Sprite(texture);
		drawLoadingScreen(loadingSprite);
	}
	
	private void drawLoadingScreen(Sprite loadingSprite){
		if (!showLoadingScreen) return;
		Canvas c = holder.lockCanvas();
		if (c==null) return;
		try {
			if (loadingSprite!=null) loadingSprite.drawSelf(c,drawPaint,xResizeCoef,yResizeCoef);
			// Bar width is (screenWidth-20)*(loadedItems+1)/itemsToLoad in integer math: screen
			// 800 with 3 of 10 loaded gives 780*4/10 = 312, a bar from 10 to 322.
			c.drawRect(10,screenHeight-13,10+(screenWidth-20)*(loadedItems+1)/itemsToLoad,screenHeight-5, loadingTextPaint);
			c.drawText("LOADING...", screenWidth/2 - loadingTextPaint.measureText("LOADING...")/2,screenHeight-20, loadingTextPaint);
		} catch (Exception e) {
		}

		// Drawing errors are swallowed above, so the canvas is always posted once locked.
		holder.unlockCanvasAndPost(c);
	}
	
	private void draw(){
		
		if (layers==null) {
			layers = new Hashtable<Integer,ArrayList<Sprite>>();
			for (int i = 0; i<15; i++) {
				layers.put(i, new ArrayList<Sprite>());
			}
		}
		
		// A sprite is put into a layer list only when its layer has changed, and leaves the list of
		// its old layer, so each sprite is listed once.
		for (Sprite s:spriteTable.values()) {
			if (s.updatedLayer()){
				for (ArrayList<Sprite> list:layers.values()) list.remove(s);
				// getLayer must be 0..14; any other value finds no list, and the exception escapes
				// draw into run's catch.
				layers.get(s.getLayer()).add(s);
				s.updateLayer();
			}
		}
		
		try {
			Canvas c = holder.lockCanvas();
			if (c==null) return;
			drawBackgrounds(c);
			// Lists are drawn from 0 upward, so higher layers paint over lower ones.
			for (int j = 0; j<15; j++) {
				ArrayList<Sprite> list = layers.get(j);
				for (Sprite s:list) {
					{
						// Background sprites are drawn only by drawBackgrounds, beneath every
						// layer.
						if ((s.isVisible()) && !s.isBackground()) {
							try {
								// A texture with no bitmap yet is loaded and scaled here, on first
								// draw.
								if (s.getTexture()!=null && s.getTexture().getBitmap()==null) {
									s.getTexture().loadTexture(context);
									s.getTexture().preCalculateIdx(xResizeCoef, yResizeCoef);
								}
								s.drawSelf(c,drawPaint,xResizeCoef,yResizeCoef);
							} catch (Exception e) {
								// find the name of the sprite that failed to draw
								Enumeration<String> s_keys = spriteTable.keys();
								while (s_keys.hasMoreElements()) {
									String name = s_keys.nextElement();
									if (spriteTable.get(name) == s){
										Log.e("","Error drawing sprite "+name);
										break;
									}
								}
								e.printStackTrace();
							}
						}
					}
				}
			}
		
			// A failing text must not keep the canvas from being posted below.
			try {
				for (Text t:texts){
					t.drawSelf(c,xResizeCoef,yResizeCoef, textPaint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				holder.unlockCanvasAndPost(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void addSprites(){
		// removeSprite first drops any sprite already under the name, from the table and the layer
		// lists; a failure for one key skips only that key.
		for (String key:toAdd.keySet()){
			try {
				removeSprite(key);
				Sprite s = toAdd.get(key);
				if (s.getTexture()!=null && s.getTexture().getBitmap()==null) {
					s.getTexture().loadTexture(context);
					s.getTexture().preCalculateIdx(xResizeCoef, yResizeCoef);
				}
				spriteTable.put(key, s);
			} catch (Exception e) {
			}
		}
		this.toAdd.clear();
	}
	
	public Sprite addSpriteLater(String name, String texture_id, int x, int y, int layer) {
		// An unknown texture_id gives a sprite with a null texture, which the loading steps skip.
		Sprite s = new Sprite(textureTable.get(texture_id),x,y);
		s.setLayer(layer);
		toAdd.put(name, s);
		return s;
	}
	
	public Sprite addSpriteLater(String name, String texture_id, int x, int y) {
		Sprite s = new Sprite(textureTable.get(texture_id),x,y);
		toAdd.put(name, s);
		return s;
	}
	
	public Sprite addSpriteLater(Sprite s, String name) {
		toAdd.put(name, s);
		return s;
	}

	
	/**
	 * While loading, the sprite goes straight into the table and initTextures loads its texture;
	 * afterwards it waits in toAdd for the next addSprites.
	 */
	public Sprite addSprite(String name, String texture_id, int x, int y, int layer) {
		Sprite s;
		if (engineLoading) {
			s = new Sprite(textureTable.get(texture_id),x,y);
			s.setLayer(layer);
			
			spriteTable.put(name, s);
		} else {
			s = addSpriteLater(name, texture_id, x, y, layer);
		}
		return s;
	}
	
	public Sprite addSprite(String name, String texture_id, float x, float y) {
		// Fractions are truncated toward zero: 12.9 becomes 12.
		return addSprite(name, texture_id,(int)x,(int)y);
	}

	
	public Sprite addSprite(String name, String texture_id, int x, int y) {
		Sprite s;
		if (engineLoading) {
			s = new Sprite(textureTable.get(texture_id),x,y);
			spriteTable.put(name, s);
		} else {
			s = addSpriteLater(name, texture_id, x, y);
		}

		return s;
	}
	
	public void addBackground(String sprName){
		// The sprite also stays in spriteTable; it is kept out of the layer pass only if its
		// isBackground is true.
		backgrounds.add(spriteTable.get(sprName));
	}
	
	public void insertBackground(String bkg_id) {
		// Index 0 is drawn first, so an inserted background lies beneath the others.
		backgrounds.add(0, spriteTable.get(bkg_id));
	}
	
	public void insertBackground(Sprite bkg_id) {
		backgrounds.add(0, bkg_id);
	}

	
	public boolean hasBackground(){
		return backgrounds.size()>0;
	}
	
		/**
		 * Backgrounds and textures are kept; only sprites, both live and queued, are dropped.
		 */
		public void clearSprites(){
		// Before the first draw there are no layer lists yet.
		if (layers!=null)
		for (ArrayList<Sprite>arr:layers.values()) 
			arr.clear();
		spriteTable.clear();
		toAdd.clear();
	}
	
	public void removeSprite(String name){
		Sprite s = spriteTable.get(name);
		if (s!=null){
			spriteTable.remove(name);
			// Before the first draw and after freeMemory there are no layer lists; a sprite whose
			// layer changed since the last draw is still in its old layer's list.
			if (layers!=null)
				for (ArrayList<Sprite> list:layers.values()) list.remove(s);
		}
	}
	
	public void removeBackground(String name){
		backgrounds.remove(spriteTable.get(name));
	}
	
	/**
	 * Only registers the texture, replacing any of the same name; its bitmap loads when a sprite
	 * using it is loaded or drawn.
	 */
	public Texture addTexture(String name, String address){
		Texture t = new Texture(address);
		textureTable.put(name, t);
		return t;
	}
	public Texture addTexture(String name, String address,Bitmap.Config color_format){	
		Texture t = new Texture(address);
		textureTable.put(name, t);
		t.mConfig = color_format;
		return t;
	}
	
	public Texture addTexture(String name,String address, int growSize){
		Texture t = new Texture(address,growSize);
		textureTable.put(name, t);
		return t;
	}
	
	public Texture addTexture(String name,String address, int width,int height){
		Texture t = new Texture(address,width,height);
		textureTable.put(name, t);
		return t;
	}
	
	public Texture addTexture(String name,String address, float width,float height){
		Texture t = new Texture(address,(int)width,(int)height);
		textureTable.put(name, t);
		return t;
	}

	
	public Texture addTexture(String name,String address, int width,int height, Bitmap.Config color_format){
		Texture t = addTexture(name, address,width, height);
		t.mConfig = color_format;
		return t;
	}
	
	
	private void initTextures(){
		// Sets the denominator of the loading bar; each sprite texture loaded below advances
		// loadedItems by one.
		itemsToLoad = textureTable.values().size();
		boolean success = false;
		
		while (!success) {
			try {
				for (Sprite sprite: spriteTable.values()) {
					Texture texture = sprite.getTexture();
					if (texture!=null && texture.getBitmap()==null){
						texture.loadTexture(context);
						texture.preCalculateIdx(xResizeCoef, yResizeCoef);
						drawLoadingScreen(loadingSprite);
						loadedItems++;
					}
				}
				
				success = true;
			} catch (Throwable e) {
				e.printStackTrace();
				freeMemory();
				break;
			}
		}
		
		// Clearing loadingTexture makes a later load wait for a new setLoadingImage.
		if (loadingSprite!=null) {
			loadingSprite.getTexture().getBitmap().recycle();
			loadingSprite = null;
			loadingTexture = null;
		}
		
	}
	
	public void freeMemory(){
		try{
			for (Texture texture:textureTable.values()) {
				if (texture.getBitmap()!=null) texture.getBitmap().recycle();
			}
			textureTable.clear();
			spriteTable.clear();
			backgrounds.clear();
			if (layers!=null) layers.clear();
			// Null makes the next draw build fresh layer lists, since the old ones were cleared.
			layers = null;
			toAdd.clear();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void drawBackgrounds(Canvas buff){
		try {
			// With no backgrounds the screen is filled with backgroundColor; if any background
			// throws, a full fill covers those already drawn.
			if (backgrounds.size()==0){
				buff.drawRect(0,0,screenWidth,screenHeight, fillPaint);
			}else 
				for (Sprite s:backgrounds) {
					s.drawSelf(buff, drawPaint, xResizeCoef, yResizeCoef);
				}
		} catch (Exception e) {
			buff.drawRect(0,0,screenWidth,screenHeight, fillPaint);
		}
		
		
	}

	
	private void init(){
		// Example: a 1080x1920 screen over a 540x960 view gives 2.0 on both axes.
		xResizeCoef = (float)screenWidth/width;
		yResizeCoef = (float)screenHeight/height;
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(backgroundColor);
		fillPaint.setAntiAlias(false);
		
		topPaint = new Paint();
		topPaint.setStyle(Paint.Style.FILL);
		topPaint.setARGB(255, 66, 78, 130);
		topPaint.setAntiAlias(false);

		loadingPaint = new Paint();
		loadingPaint.setColor(Color.WHITE);
		loadingPaint.setStyle(Paint.Style.FILL);
		loadingPaint.setAntiAlias(false);
		
		loadingTextPaint = new Paint();
		loadingTextPaint.setColor(0xffEEDAAB);
		loadingTextPaint.setStyle(Paint.Style.FILL);
		loadingTextPaint.setTextSize(15);
		loadingTextPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(25);
		textPaint.setAntiAlias(true);
		
		
		drawPaint = new Paint();
		drawPaint.setColor(Color.WHITE);
		drawPaint.setTextSize(14);
		drawPaint.setAntiAlias(false);
		drawPaint.setStyle(Paint.Style.FILL);

	}
	
	public void setLoadingImage(String loadingTexture){
		this.loadingTexture = loadingTexture;
	}
	
	public void mousePressed(float x, float y){
		// Touches are dropped while paused, while loading, or before the first frame.
		if (enginePaused||engineLoading||!eventsUnlocked) return;
		// Screen pixels become logical units: x 540 with a ratio of 2.0 gives 270.
		float xNewPos = x/xResizeCoef;
		float yNewPos = y/yResizeCoef;
		
		events.addEvent(new EngineEvent(EngineEvent.MOUSE_DOWN,xNewPos,yNewPos));
	}
	
	public void mouseReleased(float x, float y){
		if (enginePaused||engineLoading||!eventsUnlocked) return;
		float xNewPos = x/xResizeCoef;
		float yNewPos = y/yResizeCoef;
		
		events.addEvent(new EngineEvent(EngineEvent.MOUSE_UP,xNewPos,yNewPos));
	}
	
	public Texture getTexture(String name){
		return textureTable.get(name);
	}
	
	public void addText(Text text){
		texts.add(text);
	}
	
	/**
	 * Only a request flag; the list itself is emptied on the loop thread at the start of the next
	 * pass.
	 */
	private boolean clearText = false;
	
	public void clearTexts() {
		clearText = true;
	}
	
	private void clearTextInternal() {
		if (clearText) {
			texts.clear();
			clearText = false;
		}
	}
	

	public float getStringWidth(String text){
		return textPaint.measureText(text);
	}
	
    /**
     * Wraps s into lines that fit Width pixels, measured with fontType: the first line has
     * Width-x, newlines force breaks, and long lines break after the last delimiter or else by
     * character.
     */
    public ArrayList<String> splitString(String s,android.graphics.Paint fontType, int Width,int x,char delimetr)
    {
    	// Per-character widths, measured once per distinct character and reused from letters.
    	int []width_array = new int [s.length()];
    	Hashtable<Character,Integer> letters = new Hashtable<Character,Integer>();
    	
    	for (int i = 0;i<s.length();i++)
    	{
    		try {
	    		char key = s.charAt(i);
	    		if (letters.contains(key))
	    			width_array[i] = letters.get(key);
	    		else
	    		{
	    			width_array[i] = (byte)fontType.measureText(""+key);
	    			letters.put(key, width_array[i]);
	    		}
    		} 
    		catch (Exception ex) {
    		}
    	}
    	// g is the current line's start, i the scan index, m the last delimiter index on the line,
    	// n the width used and w the width allowed.
    	int m = 0, n = 0, g = 0, i = 0, w;
    	ArrayList<String> arr= new ArrayList<String>();
    	
    	// the first line is shorter by x, the following ones use the full Width;
    	// lines are broken at the last delimiter when possible
    	w = Width - x;
    	
    	while (true)
    	{
    		try {
	    		while (s.length()>i)
	    		{
	    			char ch = s.charAt(i);
	        		if (ch == '\n' || ch == '\r')
	        		{
	        			// the \n of a \r\n pair ends no second line
	        			if (i==g && !(ch == '\n' && i > 0 && s.charAt(i - 1) == '\r'))
	        				arr.add("");
	        			else if (i-g>0)
	        				arr.add(s.substring(g, i));
	        			g = i+1;
	        			i+=1;
	        			m=0;
	        			n=0;
	        			w = Width;
	        			continue;
	        		}
	    			// A character fits only if the total stays strictly below w.
	    			if (width_array[i] + n<w)
	    			{
	    				if (ch == delimetr)
	    					m = i;
	    				n+=width_array[i];
	    				i+=1;
	    				continue;
	    			}
	    			// Breaks at the delimiter, which is dropped: "ab cd", width 10 per character,
	    			// Width 40 and delimiter a space gives "ab" then "cd". A delimiter at index 0
	    			// is never used.
	    			if (m>0&&m>g)
	    			{
	    				arr.add(s.substring(g, m));
	    				g = m+1;
	    				i = g;
	    			}
	    			else
	    			{
	    				// A full-width line takes at least one character, so a character wider than
	    				// the line (or a line narrower than two) cannot stop the split.
	    				int end = Math.max(i - 1, w < Width ? g : g + 1);
	    				// With no delimiter the last character that fit moves to the next line:
	    				// "abcdef", width 10 per character, Width 40 gives "ab", "cd", "ef".
	    				arr.add(s.substring(g, end));
	    				i = end;
	    				g = i;
	    			}
	    			m=0;
	    			n=0;
	    			w = Width;
	    		}
	    		
	    		// Whatever is left after the scan becomes the last line.
	    		if (s.length()-g>0)
	    			arr.add(s.substring(g, s.length()));

	    		return arr;
    		} catch (Exception ex) {
			}
    	}
    }


	/**
	 * Falls back to sprites still in toAdd, so one queued this pass can be changed before it is
	 * merged.
	 */
	public Sprite getSprite(String name) {
		return spriteTable.get(name)!=null?
				spriteTable.get(name):
				toAdd.get(name);
	}
	
	public void hideSprite(String name) {
		if (getSprite(name)!=null)
			getSprite(name).setVisible(false);
	}
	
	public void showSprite(String name) {
		getSprite(name).setVisible(true);
	}
	
	public boolean isTouched(String name, float x, float y, float own_touch_size ){
		Sprite s = getSprite(name);
		return s!=null?s.touchedIn(x, y, xResizeCoef, yResizeCoef, own_touch_size):false;
	}
	
	public boolean isTouched(String name, float x, float y){
		Sprite s = getSprite(name);
		return s!=null?s.touchedIn(x, y, xResizeCoef, yResizeCoef):false;
	}

	public float getTouched(String name, float x, float y){
		Sprite s = getSprite(name);
		// 1000000 is returned when no sprite has the name.
		return s!=null?s.getTouched(x, y, xResizeCoef, yResizeCoef):1000000;
	}
	
	public int getWidth() {
		return width;
	}
	/**
	 * The resize ratios are set once in init, so a later width change does not affect scaling;
	 * load still sizes the loading image from it.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}

}
