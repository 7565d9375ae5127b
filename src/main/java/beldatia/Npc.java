/*
 * Loads 32 images from one resource when the class initializes, then draws them by mapping a kind
 * number to an image slot. Each Npc holds a kind, a variant, a top-left position and a box size
 * that the constructor picks from its kind. draw uses the instance's own kind and position, while
 * the static drawPortrait takes a kind as its argument and always draws at one fixed spot. A
 * static flag word shared by every instance is set through setFlag and switches kind 23 between
 * two images.
 */
package beldatia;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Npc
{
		/***********  npc类型  *************/
		static final int TYPE_0 = 0;
		/**
		 * Kinds 1 and 30 have no case in the constructor or in draw, so such an Npc keeps a 0×0
		 * box and draws nothing; drawPortrait treats id 1 like id 0.
		 */
		static final int TYPE_1 = 1;
		static final int TYPE_2 = 2;
		static final int TYPE_3 = 3;
		static final int TYPE_4 = 4;
		static final int TYPE_5 = 5;
		static final int TYPE_6 = 6;
		static final int TYPE_7 = 7;
		static final int TYPE_8 = 8;
		static final int TYPE_9 = 9;
		static final int TYPE_10 = 10;
		static final int TYPE_11 = 11;
		static final int TYPE_12 = 12;
		static final int TYPE_13 = 13;
		static final int TYPE_14 = 14;
		static final int TYPE_15 = 15;
		static final int TYPE_16 = 16;
		static final int TYPE_17 = 17;
		static final int TYPE_18 = 18;
		static final int TYPE_19 = 19;
		static final int TYPE_20 = 20;
		static final int TYPE_21 = 21;
		static final int TYPE_22 = 22;
		static final int TYPE_23 = 23;
		static final int TYPE_24 = 24;
		static final int TYPE_25 = 25;
		static final int TYPE_26 = 26;
		static final int TYPE_27 = 27;
		static final int TYPE_28 = 28;
		static final int TYPE_29 = 29;
		static final int TYPE_30 = 30;
		static final int TYPE_31 = 31;
		static final int TYPE_32 = 32;
		static final int TYPE_33 = 33;
		static final int TYPE_34 = 34;
		static final int TYPE_35 = 35;
		 
 	 	static final int STATE_0 = 0;
    static final int STATE_1 = 1;
	
	  /**
	   * One bit per flag index, shared by all Npc objects; an int gives room for 32 flags, and all
	   * start cleared.
	   */
	  static int flagBits = 0;

	  /**
	   * Sets bit k and leaves the others alone, so repeating a call changes nothing. Java masks an
	   * int shift count to its low 5 bits, so k = 32 sets the same bit as k = 0.
	   */
	  public static void setFlag( int k )
    {
        flagBits |= (1 << k);
    }

    /**
     * Returns 0 or 1; e.g. after setFlag(3) flagBits is 8, so getFlag(3) is (8 >> 3) & 1 = 1 and
     * getFlag(2) is 0. No shown code clears a bit.
     */
    public static int getFlag( int k )
    {
        return (flagBits >> k) & 1;
    }

 		//属性变量
    int kind;
    int variant;
    /**
     * Top-left corner for draw, since every drawImage call here anchors TOP | LEFT.
     */
    int x, y;
    int width, height;
  	int frame;
  				 
	/**
	 * Slots are shared between kinds: kinds 3, 5 and 26 all use slot 1, and kind 23 uses slot 20
	 * or 21.
	 */
	static Image[] npcImages = new Image[32];
	/**
	 * Byte length of each image in resource order, one entry per npcImages slot; each must fit the
	 * 512-byte read buffer (the largest here is 436).
	 */
	static final int [] imageSizes = { 341, 348, 301, 310, 307, 399, 400, 396, 348, 436, 
																		 316, 312, 279, 333, 328, 337, 194, 227, 253, 180,
																		 302, 337, 349, 392, 329, 206, 198, 287, 297, 324,
																		 254, 278 };
 

static
	{
	
	// If any step throws, the empty catch ends loading, and slots not reached stay null.
	try {
		 //npc.png 中依次存放各图片的数据
		 InputStream din = Class.forName("java.lang.String").getResourceAsStream("/image/npc.png");
		 byte [] buffer = new byte[ 512 ];
		 for ( int i = 0; i < npcImages.length; i++ ){
		 		// readFully reads exactly imageSizes[i] bytes or throws EOFException. Wrapping the
		 		// same stream anew on each pass works because DataInputStream reads straight
		 		// through without buffering ahead, so the next image starts where the last one
		 		// ended.
		 		new DataInputStream( din ).readFully( buffer, 0, imageSizes[ i ] );
		    npcImages[ i ] = Image.createImage( buffer, 0, imageSizes[ i ] );
		 }
		 din.close();
		 // Dropping both references before System.gc() lets the buffer and stream be reclaimed; gc
		 // is only a request.
		 buffer = null;
		 din =null;
  	 System.gc();
	 }catch(Exception e) {}
}

	

    /**
     * Sets the box from a per-kind table and starts frame at 0; e.g. kind 18 gives 16×60 and kind
     * 22 gives 13×9, while kinds 1, 30 and any value outside 0..35 leave both at 0.
     */
    public Npc( int kind, int variant, int x, int y )//构造函数
    {
        this.kind = kind;
        this.variant = variant;
        this.x = x;
        this.y = y;
				frame  = 0;//开始和初始值都是 0
      	switch ( kind )
        {
             case TYPE_0: width = 16; height = 16; break;
             case TYPE_2: width = 15; height = 27; break;
             case TYPE_3: width = 15; height = 27; break;
             case TYPE_4: width = 15; height = 24; break;
             case TYPE_5: width = 15; height = 27; break;
             case TYPE_6: width = 14; height = 24; break;
             case TYPE_7: width = 15; height = 26; break;
             case TYPE_8: width = 18; height = 30; break;
             case TYPE_9: width = 17; height = 29; break;
             case TYPE_10: width = 21; height = 30; break;
             case TYPE_11: width = 15; height = 31; break;
             case TYPE_12: width = 21; height = 34; break;
             case TYPE_13: width = 14; height = 24; break;
             case TYPE_14: width = 14; height = 25; break;
             case TYPE_15: width = 11; height = 24; break;
             case TYPE_16: width = 15; height = 26; break;
             case TYPE_17: width = 14; height = 26; break;
             case TYPE_18: width = 16; height = 60; break;
             case TYPE_19: width = 13; height = 12; break;
             case TYPE_20: width = 17; height = 15; break;
             case TYPE_21: width = 19; height = 17; break;
             case TYPE_22: width = 13; height =  9; break;
             case TYPE_23: width = 18; height = 18; break;
             case TYPE_24: width = 16; height = 25; break;
             case TYPE_25: width = 17; height = 30; break;
             case TYPE_26: width = 15; height = 27; break;
             case TYPE_27: width = 14; height = 25; break;
             case TYPE_28: width = 14; height = 16; break;
             case TYPE_29: width =  8; height = 21; break;
             case TYPE_31: width = 13; height = 21; break;
             case TYPE_32: width = 14; height = 24; break;
             case TYPE_33: width = 14; height = 23; break;
             case TYPE_34: width = 14; height = 21; break;
             case TYPE_35: width = 14; height = 21; break;
    	}
	 }

	 /**
	  * The id argument matters only for kind 23, where it picks the flag bit. Kinds 0, 1, 30 and
	  * unknown kinds fall through the switch, so a kind-0 Npc has a 16×16 box but no image.
	  */
	 public final void draw( Graphics gr, int id )
   {
    switch ( kind )
    {
            // Slot mapping: kinds 2–4 use kind − 2, kinds 5 and 26 reuse slot 1, kinds 6–22 and
            // 27–29 use kind − 3, kinds 24–25 use kind − 2, and kinds 31–35 use kind − 4 (kind 31
            // → slot 27).
            case TYPE_2:  { gr.drawImage( npcImages[ 0 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_3:  { gr.drawImage( npcImages[ 1 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_4:  { gr.drawImage( npcImages[ 2 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_5:  { gr.drawImage( npcImages[ 1 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_6:  { gr.drawImage( npcImages[ 3 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_7:  { gr.drawImage( npcImages[ 4 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_8:  { gr.drawImage( npcImages[ 5 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_9:  { gr.drawImage( npcImages[ 6 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_10: { gr.drawImage( npcImages[ 7 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_11: { gr.drawImage( npcImages[ 8 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_12: { gr.drawImage( npcImages[ 9 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_13: { gr.drawImage( npcImages[ 10 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_14: { gr.drawImage( npcImages[ 11 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_15: { gr.drawImage( npcImages[ 12 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_16: { gr.drawImage( npcImages[ 13 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_17: { gr.drawImage( npcImages[ 14 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_18: { gr.drawImage( npcImages[ 15 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_19: { gr.drawImage( npcImages[ 16 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_20: { gr.drawImage( npcImages[ 17 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_21: { gr.drawImage( npcImages[ 18 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_22: { gr.drawImage( npcImages[ 19 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            // Runs the same test as getFlag(id): when bit id is set it draws slot 21 six pixels
            // higher, otherwise slot 20 at (x, y); e.g. with flagBits = 4, id 2 takes slot 21.
            case TYPE_23: { if( (( flagBits >> id ) & 1 ) == 1 ) gr.drawImage( npcImages[ 21 ], x, y - 6, Graphics.TOP | Graphics.LEFT ); else gr.drawImage( npcImages[ 20 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_24: { gr.drawImage( npcImages[ 22 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_25: { gr.drawImage( npcImages[ 23 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_26: { gr.drawImage( npcImages[ 1 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_27: { gr.drawImage( npcImages[ 24 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_28: { gr.drawImage( npcImages[ 25 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_29: { gr.drawImage( npcImages[ 26 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_31: gr.drawImage( npcImages[ 27 ], x, y, Graphics.TOP | Graphics.LEFT );break;
            case TYPE_32: { gr.drawImage( npcImages[ 28 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_33: { gr.drawImage( npcImages[ 29 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_34: { gr.drawImage( npcImages[ 30 ], x, y, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_35: { gr.drawImage( npcImages[ 31 ], x, y, Graphics.TOP | Graphics.LEFT );break; }                                    
        }

    }

		/**
		 * Needs no Npc: id is a kind number, and the image's top-left is always (18, 163). Kinds
		 * map to slots as in draw, except that kind 23 always gets slot 20 whatever the flags, and
		 * ids 0 and 1 draw part of the player sprite.
		 */
		public static final void drawPortrait( Graphics gr, int id )
    {
        switch ( id )
        {
            case TYPE_0:
            // The clip is a 15×26 window at (18, 163) and the sprite is drawn at x = 3, so only
            // sprite columns 15 to 29 show (18 − 3 = 15).
            case TYPE_1:  { gr.setClip( 18, 163, 15, 26 );
                gr.drawImage( BattleScreen.playerSprite, 3, 163, Graphics.TOP | Graphics.LEFT );
                // Sets the clip to a 176×208 area at the origin rather than restoring the caller's
                // clip; the other cases never touch the clip.
                gr.setClip( 0, 0, 176, 208 );
				break; }
            case TYPE_2:  { gr.drawImage( npcImages[ 0 ],18, 163,Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_3:  { gr.drawImage( npcImages[ 1 ],18, 163,Graphics.TOP | Graphics.LEFT);break; }
            case TYPE_4:  { gr.drawImage( npcImages[ 2 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_5:  { gr.drawImage( npcImages[ 1 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_6:  { gr.drawImage( npcImages[ 3 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_7:  { gr.drawImage( npcImages[ 4 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_8:  { gr.drawImage( npcImages[ 5 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_9:  { gr.drawImage( npcImages[ 6 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_10: { gr.drawImage( npcImages[ 7 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_11: { gr.drawImage( npcImages[ 8 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_12: { gr.drawImage( npcImages[ 9 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_13: { gr.drawImage( npcImages[ 10 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_14: { gr.drawImage( npcImages[ 11 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_15: { gr.drawImage( npcImages[ 12 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_16: { gr.drawImage( npcImages[ 13 ],18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_17: { gr.drawImage( npcImages[ 14 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_18: { gr.drawImage( npcImages[ 15 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_19: { gr.drawImage( npcImages[ 16 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_20: { gr.drawImage( npcImages[ 17 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_21: { gr.drawImage( npcImages[ 18 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_22: { gr.drawImage( npcImages[ 19 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_23: { gr.drawImage( npcImages[ 20 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_24: { gr.drawImage( npcImages[ 22 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_25: { gr.drawImage( npcImages[ 23 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_26: { gr.drawImage( npcImages[ 1 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_27: { gr.drawImage( npcImages[ 24 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_28: { gr.drawImage( npcImages[ 25 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_29: { gr.drawImage( npcImages[ 26 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_31: gr.drawImage( npcImages[ 27 ],18,163, Graphics.TOP | Graphics.LEFT );break;
            case TYPE_32: { gr.drawImage( npcImages[ 28 ],18, 163,  Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_33: { gr.drawImage( npcImages[ 29 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_34: { gr.drawImage( npcImages[ 30 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }
            case TYPE_35: { gr.drawImage( npcImages[ 31 ], 18, 163, Graphics.TOP | Graphics.LEFT );break; }                                    
        }

   }

}
