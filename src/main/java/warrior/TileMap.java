/*
 * Holds the level as two parallel row by column byte grids, collision and decoration, loaded from
 * a resource along with the hero's start position. It draws the visible tiles from a 32 px tileset
 * and answers the cell queries Hero uses to walk, block and land. Collision codes split into 1 to
 * 0x0F (ground to stand on), 0x10 to 0x1E (walls) and 0x1F (end of map).
 */
package warrior;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap {
	public static int rows;
	public static int cols;
	public static byte[][] collisionTiles;
	public static byte[][] decorTiles;
	
	
	
	/* <<<<<LOADING MAPS FILES>>>>> */	
	
	public static void loadMap(String mapName) {
			try { 
				
				DataInputStream dis;
				dis = new DataInputStream(mapName.getClass().getResourceAsStream(mapName));
				
				// Format: two ints for rows and cols, then for each cell a collision byte followed
				// by a decor byte, then posX (signed), posY (unsigned), facing and landOffset as
				// single bytes.
				rows = dis.readInt();
				cols = dis.readInt();
								

				collisionTiles = new byte[rows][cols];
				decorTiles = new byte[rows][cols];
				
				for( int i = 0; i < rows; i++){
					for(int j = 0; j < cols; j++){
					collisionTiles[i][j] = dis.readByte();
					decorTiles[i][j] = dis.readByte();
					}
				}
				
				//load hero pos.
				Hero.posX = dis.readByte();
				Hero.posY = dis.readByte() & 255;
				Hero.facing = dis.readByte();
				Hero.landOffset = dis.readByte();
				
				dis.close();
				dis = null;
				System.gc();
				
			} catch(Exception e) { }
		}


	
	public void drawTiles()
	{
		// Only rows 0 to 5 are drawn, and columns outside (-32, 176) px of the camera are skipped.
		// Collision tiles are drawn after decor, so they sit on top.
		for(int i = 0; i < 6; i++)
		{
	 for(int j = Hero.startCol; j < Hero.endCol; j++)
		{	
			if((j << 5) - Hero.cameraX > -32 && (j << 5)- Hero.cameraX < 176) {
			if(decorTiles[i][j] != 0)
				{
				drawTile(j, i ,decorTiles[i][j]);
				}
			if(collisionTiles[i][j] != 0)
				{
				drawCollisionTile(j, i, collisionTiles[i][j]);
				}
				
			}
		}
		}
	}


	
	public void drawCollisionTile(int col, int row, int tf)
	{
		int x = col << 5;
		int y = row<< 5;
	   	// The tileset is 4 tiles wide, so tf 6 takes column 2, row 1, and the image is shifted so
	   	// that source (64, 32) lands in the 32 px clip. bgOffset moves both clip and image up for
	   	// the shake.
	   	int fx = x-((tf %4) <<5)- Hero.cameraX; // col of tiles
	   	int fy = y-((tf /4) <<5)- Hero.cameraY; // row of tile
		GameCanvas.graphics.setClip(x-Hero.cameraX, y-Hero.cameraY - GameCanvas.bgOffset, 32, 32);
		GameCanvas.graphics.drawImage(GameCanvas.slideFrames[5], (fx), (fy - GameCanvas.bgOffset), Graphics.TOP | Graphics.LEFT);
	}

	
	public void drawTile(int col, int row, int tf)
	{
		// top-left corner
		int x = col << 5;
		int y = row << 5;
		
		int fx = x-((tf %4) <<5)- Hero.cameraX; 		 // col of tiles
	   	int fy = y-((tf /4) <<5) - Hero.cameraY;		// row of tile
		GameCanvas.graphics.setClip(x - Hero.cameraX, y - Hero.cameraY - GameCanvas.bgOffset, 32, 32);
		GameCanvas.graphics.drawImage(GameCanvas.slideFrames[5], (fx), (fy- GameCanvas.bgOffset), Graphics.TOP | Graphics.LEFT);
	}
	
	

	/**
	 * Returns 1 only for wall codes 0x10 to 0x1E; out-of-range cells count as open.
	 */
	public static byte isSolid(int heroX, int heroY, int dirX, int dirY)
	{
		int row, col;
		byte cell;
		col = (heroX + dirX) >> 5 ;
		row = (heroY + dirY) >> 5 ;
		
		try
		{
			cell = collisionTiles[row][col];
		if(cell > 0x0F && cell < 0x1F ) {return 1;}
		
		
		
		}catch(Exception e){
			return 0;
		}
	
		return 0;
	}
	
	public static  byte groundAt(int heroX, int heroY, int dirX, int dirY)
	{
		int row, col;
		byte cell;
		col = (heroX + dirX) >> 5 ;
		row = (heroY + dirY) >> 5 ;
		
		
		cell = collisionTiles[row][col];
		// Unlike isSolid, an out-of-range cell here is not caught.
		if(cell < 0x10 && cell > 0) {return 2;}
		
		
		
		
	
		return 0;
	}
	public static  byte zeroByte(byte val)
	{

		return 0;
	}
	/* <<<<<<<<<<<<<<<<<<<
	Check Tiles around Hero
	>>>>>>>>>>>>>>>>>>>>> */
	
	public static int terrainState()
	{
		byte cellL , cellR;
		int row, colL, colR;
		
		// Probes the row under the feet (posY+43) at two points, 4 and 20 px right of posX.
		colL = (Hero.posX + 4) >> 5 ;
		colR = (Hero.posX + 20) >> 5;
		row = (Hero.posY + 43) >> 5 ;
		
		try
		{
		
		cellL = collisionTiles[row][colL];
		cellR = collisionTiles[row][colR];
		
		//END OF MAP
		if(cellL == 0x1F && cellR == 0x1F ) {return 3;}
		
		//TOUCH SOLID =1
		if(cellL < 0x10 && cellL > 0 || 
		cellR < 0x10 && cellR >0){ return 1;}
		
		//NOTHING SOLID BELOW = 2
		if((cellL > 0x0F || cellL == 0) &&
		(cellR > 0x0F || cellR == 0)) {return 2;}
		
		
		
		
		
		}catch(Exception e){
			
			// An out-of-range probe at row 9 sends GameCanvas to state 17; any other failure
			// returns 0.
			if(row == 9)
			{
				GameCanvas.state = 17;
			}
		}

	
		return 0;
	}
	
}
