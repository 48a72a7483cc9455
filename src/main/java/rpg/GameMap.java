/*
 * Holds the current tile map and draws it in layers for a 240 by 213 view made of 16-pixel tiles.
 * loadMap reads one map section from a packed resource into static tables and picks the area, tile
 * sheet and battle terrain from mapId. initBuffer clamps the camera and paints the visible tiles
 * into an off-screen ground image. Each frame, drawGround scrolls that image with copyArea,
 * repaints only the strips that came into view and sets the visible tile range that drawObjects
 * and drawOverlay reuse. collectPending gathers two-layer cells for drawTop, which draws their
 * upper tiles and empties the list; checkCollision and isSolidArea answer blocking queries.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
        /**
         * Holds the section stream only while loadMap parses it, and is set back to null once the
         * tables are read.
         */
        private static DataInputStream mapStream;
        /**
         * Camera position in map pixels. toScreenX and toScreenY subtract it, and drawTileRange
         * and drawSprite shift by it.
         */
        static int cameraX;       
        static int cameraY;   
        /**
         * Map size in pixels, the tile counts shifted left by 4. loadMap sets it, and initBuffer
         * sets it again.
         */
        static int mapWidthPx;
        static int mapHeightPx;  //地图高度像素数<空间坐标>
        /**
         * drawGround compares these with the current camera to find how far to scroll the buffer.
         * drawObjects, drawOverlay and drawTop place tiles against them, so those tiles line up
         * with the ground image just drawn.
         */
        private static int lastCameraX;         //上一屏摄像机坐标<空间坐标>
        private static int lastCameraY;
        /**
         * Inclusive range of visible tiles, clamped to the grid and recomputed by drawGround.
         * drawObjects and drawOverlay loop over this range, so they depend on drawGround having
         * run first.
         */
        private static int tileStartX;          //图块起始坐标<图块坐标>
        private static int tileEndX;            //图块结束坐标<图块坐标>
        private static int tileStartY;
        private static int tileEndY;
        /**
         * Animation counter read by frameFromTick, which wraps it to 0 when it reaches 1000.
         * Nothing in this class advances it.
         */
        static int tick;
        /**
         * Chooses the map section, area index, tile sheet and battle terrain in loadMap.
         */
        static int mapId;
        static Graphics groundGraphics;                       //地面背景图
        /**
         * Created once at 240 by 213 and kept across maps. drawGround scrolls its contents instead
         * of repainting the whole view.
         */
        static Image groundBuffer = null;
        static Image tileSheet = null;                //地图图块图集
        /**
         * Maps a tile code to a cell index in tileSheet; drawTile looks it up with the absolute
         * value of the code.
         */
        static short[] tileFrames;           //图块影片集合短数组
        /**
         * Grid indexed [row][column], one signed byte per cell. 0 means defaultTile. -98..99 is a
         * single tile, where a negative value means mirrored. -127..-100 points into tileLinks at
         * code + 127. 100 and above point into objectFrames at code - 100.
         */
        static byte[][] groundTiles;        //地面背景图块编码二维数组
        /**
         * Two-layer cells. Entry 0 is the lower code and entry 1 the upper code. Values of 100 or
         * more name an animated object, and drawTileRange does not paint those into the ground
         * buffer.
         */
        static byte[][] tileLinks;          //图块连带图索引二维数组
        /**
         * Blocking tile codes, which isSolidArea compares with the absolute value of each corner
         * cell's code.
         */
        static byte[] solidTiles;           //阻挡图块编码数组
        /**
         * Per object, the tile codes of its animation frames. drawTileRange paints entry 0 into
         * the ground buffer for plain object cells.
         */
        static byte[][] objectFrames;       //对象图形帧集
        private static short defaultTile;             //通用图块
        static int battleTerrain;
        /**
         * Sprite images by number, filled by loadSpriteImages for the numbers in objectList. There
         * are 53 slots, so sprite numbers must stay below 53 in absolute value.
         */
        static Image[] spriteImages = new Image[53];
        /**
         * Sprites placed on the map, three shorts each: image number (negative means mirrored),
         * then x and y in map pixels.
         */
        static short[] objectList;
        /**
         * Blocking rectangles, four shorts each as x, y, width and height, tested by
         * checkCollision.
         */
        static short[] collisionBoxes;
        /**
         * Column and row pairs of two-layer cells waiting for drawTop. The 60 shorts hold 30
         * pairs, but collectPending stops adding at 29.
         */
        private static short[] pendingCells = new short[60];
        private static byte pendingCount; 
        //复制区域
        static void drawGround(final Graphics g)//<绘制背景图>
        {
                try
                {
                        // Start tiles are the camera tile, clamped at 0. End tiles hold the far
                        // edge of the view, rounded up when that edge is not on a tile boundary
                        // and clamped to the last column or row. Example: cameraX 40 gives start 2
                        // and end 280 >> 4 = 17, plus 1 because 280 % 16 is 8, so 18.
                        tileStartX = (cameraX >> 4);
                        if(tileStartX < 0){
                                tileStartX = 0;
                        }
                        tileStartY = (cameraY >> 4);
                        if(tileStartY < 0){
                                tileStartY = 0;
                        }
                        tileEndX = (cameraX + 240 >> 4);
                        if((cameraX + 240) % 16 != 0){
                                tileEndX++;
                        }
                        if(tileEndX > groundTiles[0].length - 1){
                                tileEndX = groundTiles[0].length - 1;
                        }
                        tileEndY = (cameraY + 213 >> 4);
                        if((cameraY + 213) % 16 != 0){
                                tileEndY++;
                        }
                        if(tileEndY > groundTiles.length - 1){
                                tileEndY = groundTiles.length - 1;
                        }
                        GameState.prepareFrame();
                        // The buffer is scrolled and patched only when the camera moved since the
                        // last call; otherwise the previous image is shown unchanged.
                        if(lastCameraX != cameraX || lastCameraY != cameraY)
                        {
                                final int cpW = 240;
                                final int cpH = 213;
                                int dx = 0;
                                int dy = 0;
                                int sx = 0;
                                int sy = 0;
                                // For a move right or down, the copy reads from the moved offset
                                // and writes at 0. For a move left or up, it reads from 0 and
                                // writes at the offset. Example: a camera move from x 100 to 104
                                // gives sx 4, which copies 236 columns from x 4 to x 0.
                                if(lastCameraX < cameraX){
                                        sx = cameraX - lastCameraX;
                                }
                                else if(lastCameraX > cameraX){
                                        dx = lastCameraX - cameraX;
                                }
                                if(lastCameraY < cameraY){
                                        sy = cameraY - lastCameraY;
                                }
                                else if(lastCameraY > cameraY){
                                        dy = lastCameraY - cameraY;
                                }
                                // drawTile leaves a 16 by 16 clip on groundGraphics, so the clip
                                // must be widened to the whole buffer before copying. Anchor 20 is
                                // TOP | LEFT of the MIDP Graphics class.
                                groundGraphics.setClip(0, 0, 240, 213);
                                groundGraphics.copyArea(sx, sy, (cpW - sx), (cpH - sy), dx, dy, 20);
                                // The strip that came into view is repainted from the grid. A move
                                // right repaints from the tile at the old right edge to tileEndX.
                                // A move left repaints from tileStartX to the tile at the old left
                                // edge. Rows are handled the same way.
                                if(lastCameraX < cameraX){
                                        drawTileRange((lastCameraX + 240) / 16, tileStartY, tileEndX, tileEndY);
                                }
                                else if(lastCameraX > cameraX){
                                        drawTileRange(tileStartX, tileStartY, lastCameraX / 16, tileEndY);
                                }
                                if(lastCameraY < cameraY){
                                        drawTileRange(tileStartX, (lastCameraY + 213) / 16, tileEndX, tileEndY);
                                }
                                else if(lastCameraY > cameraY){
                                        drawTileRange(tileStartX, tileStartY, tileEndX, lastCameraY / 16);
                                }
                        }
                        // Clip spans the full 240 by 240 screen before the buffer is drawn at its
                        // top left corner.
                        g.setClip(0, 0, 240, 240);
                        g.drawImage(groundBuffer, 0, 0, 20);
                        // Recorded last, so the next call scrolls by the difference, and so the
                        // layer methods drawn after this one use the same offset as this image.
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
                }
                catch(Exception E)
                {
                        System.out.println(" drawGround : " + E + "");//绘制背景err出错！
                }
        }
        /**
         * Paints an inclusive tile range into groundBuffer at tile position times 16 minus the
         * camera. A 0 cell uses defaultTile. A single code is drawn directly. A linked cell draws
         * its lower entry, then its upper entry, each only when below 100. An object cell draws
         * its first frame.
         */
        private static void drawTileRange(final int sx, final int sy, final int ex, final int ey)
        {
                for(int rowY = sy; rowY <= ey; rowY++)
                {
                        final int pY = (rowY << 4) - cameraY;
                        for(int columnX = sx; columnX <= ex; columnX++)
                        {
                                final int pX = (columnX << 4) - cameraX;
                                short tileCode;
                                // Grid cells are bytes; tileCode is a short so that defaultTile,
                                // which is a short, can be substituted.
                                if((tileCode = groundTiles[rowY][columnX]) == 0){
                                        tileCode = defaultTile;
                                }
                                if(tileCode > -99 && tileCode < 100){
                                        drawTile(groundGraphics, tileCode, pX, pY);
                                }else if(tileCode >= -127 && tileCode < -99){
                                        if(tileLinks[tileCode + 127][0] < 100){
                                                drawTile(groundGraphics, tileLinks[tileCode + 127][0], pX, pY);
                                        }
                                        if(tileLinks[tileCode + 127][1] < 100){
                                                drawTile(groundGraphics, tileLinks[tileCode + 127][1], pX, pY);
                                        }
                                }else if(tileCode > 99){
                                 drawTile(groundGraphics, objectFrames[tileCode - 100][0], pX, pY);
                         }
                        }
                }
        }
        /**
         * Must run after loadMap. It clamps the camera so the view stays inside the map, sets the
         * last camera to match so drawGround sees no scroll, and paints every visible tile into
         * groundBuffer. Example: on a map 20 columns wide (320 pixels), cameraX 150 is cut to 80.
         */
        public static void initBuffer()//<初始化地面背景图缓存>
        {
                try
                {
                        mapWidthPx = groundTiles[0].length << 4;
                        mapHeightPx = groundTiles.length << 4;
                        if(cameraX < 0){
                                cameraX = 0;
                        }else if(cameraX > mapWidthPx - 240){
                                cameraX = (short)(mapWidthPx - 240);
                        }
                        if(cameraY < 0){
                                cameraY = 0;
                        }else if(cameraY > mapHeightPx - 213){
                                cameraY = (short)(mapHeightPx - 213);
                        }
                        final int ex, ey;
                        // The end tile is the one holding the far edge of the view, clamped to the
                        // last column or row.
                        if((cameraX + 240) / 16 > groundTiles[0].length - 1){
                                ex = groundTiles[0].length - 1;
                        }
                        else{
                                ex = (cameraX + 240) / 16;
                        }
                        if((cameraY + 213) / 16 > groundTiles.length - 1){
                                ey = groundTiles.length - 1;
                        }else{
                                ey = (cameraY + 213) / 16;
                        }
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
                        drawTileRange((cameraX / 16), (cameraY / 16), ex, ey);
                }
                catch(final Exception E)
                {
                        System.out.println(" Buffer Init err:" + E + "");//Buffer初始化出错
                }
        }
        /**
         * Records the two-layer cells under a pixel rectangle given by its left, top, right and
         * bottom edges, so drawTop can later draw their upper tiles. right is first clamped to the
         * map width, the edges become tile numbers, the end tiles are rounded up and clamped, and
         * each matching cell is added once.
         */
        static void collectPending(final int left, int top, int right, int bottom)
        {
                if(right > groundTiles[0].length << 4){
                        right = groundTiles[0].length << 4;
                }
                int startCol = left >> 4;
                int startRow = top >> 4;
                int endCol = right >> 4;
                int endRow = bottom >> 4;
                // Round up. right = 33 gives 33 >> 4 = 2, bumped to 3.
                if(right % 16 != 0){
                        endCol++;
                }
                if(bottom % 16 != 0){
                        endRow++;
                }
                if(startCol < 0){
                        startCol = 0;
                }
                if(startRow < 0){
                        startRow = 0;
                }
                if(endCol >= groundTiles[0].length){
                        endCol = groundTiles[0].length - 1;
                }
                if(endRow >= groundTiles.length){
                        endRow = groundTiles.length - 1;
                }
                for(int yPos = startRow; yPos <= endRow; yPos++)
                {
                        for(int xPos = startCol; xPos <= endCol; xPos++)
                        {
                                byte code;
                                if((code = groundTiles[yPos][xPos]) >= -127 && code < -99)
                                {
                                        // 60 >> 1 is 30 pairs; minus 1 leaves room for 29. Further
                                        // cells are ignored until drawTop empties the list.
                                        if(pendingCount < (pendingCells.length >> 1) - 1)
                                        {
                                                // A linear search over the stored pairs keeps a cell
                                                // from being listed twice when it is collected more
                                                // than once before drawTop runs.
                                                boolean isNew = true;
                                                for(int h = 0; h < pendingCount; ++h){
                                                        if(pendingCells[h << 1] == xPos && pendingCells[(h << 1) + 1] == yPos)
                                                        {
                                                                isNew = false;
                                                                break;
                                                        }
                                                }
                                                if(isNew)
                                                {
                                                        pendingCells[pendingCount << 1] = (short)xPos;
                                                        pendingCells[(pendingCount << 1) + 1] = (short)yPos;
                                                        ++pendingCount;
                                                }
                                        }
                                }
                        }
                }
        }
        //绘制顶部
        static void drawTop(Graphics g)
        {
                try
                {
                        // Draws the upper link entry of each pending cell, positioned with
                        // lastCameraX and lastCameraY so it matches this frame's ground image.
                        // Upper entries of 100 or more are skipped here; drawOverlay draws them.
                        for(int i = 0; i < pendingCount; ++i)
                        {
                                final short xPos = pendingCells[i << 1];
                                final short yPos = pendingCells[(i << 1) + 1];
                                // A pair outside the current grid ends the loop, so any later
                                // pairs are not drawn. The count is still reset below.
                                if(yPos >= groundTiles.length || xPos >= groundTiles[0].length){
                                        break;
                                }
                                byte code;
                                if((code = groundTiles[yPos][xPos]) >= -127 && code < -99)
                                {
                                        final int pX = (xPos << 4) - lastCameraX;
                                        final int pY = (yPos << 4) - lastCameraY;
                                        if(tileLinks[code + 127][1] < 100){
                                                drawTile(g, tileLinks[code + 127][1], pX, pY);
                                        }
                                }
                        }
                        // Emptied on each call, so collectPending must gather cells again before
                        // the next drawTop.
                        pendingCount = 0;
                }
                catch(final Exception E)
                {
                        System.out.println(" draw map top err : " + E + "");//绘制地图上层出错！
                }
        }
        //绘画对象
        static void drawObjects(Graphics g)
        {
                // Walks the range set by the last drawGround and draws animated objects over the
                // ground image. For a linked cell it draws the lower entry when that is 100 or
                // more; otherwise it draws a plain object cell.
                for(int rowY = tileStartY; rowY <= tileEndY; rowY++)
                {
                        final int pY = (rowY << 4) - lastCameraY;
                        for(int columnX = tileStartX; columnX <= tileEndX; columnX++)
                        {
                                final int pX = (columnX << 4) - lastCameraX;
                                byte code;
                                if((code = groundTiles[rowY][columnX]) < -99){
                                        if((code = tileLinks[code + 127][0]) > 99){
                                                drawObjectFrame(g, code, pX, pY);
                                        }
                                }
                                else{
                                        if(code > 99){
                                                drawObjectFrame(g, code, pX, pY);
                                        }
                                }
                        }
                }
        }
        /**
         * Picks the frame for the current tick and draws it only when its tile code differs from
         * frame 0. For a plain object cell, drawTileRange has already painted frame 0 into
         * groundBuffer. Example: frames {5, 5, 8} draw tile 8 at tick 2 and draw nothing at tick 0
         * or 1.
         */
        private static void drawObjectFrame(final Graphics g, final int code, final int pX, final int pY)
        {
                final int frame = frameFromTick(objectFrames[code - 100].length);
                if(objectFrames[code - 100][frame] != objectFrames[code - 100][0]){
                        drawTile(g, objectFrames[code - 100][frame], pX, pY);
                }
        }
        /**
         * Draws the upper entry of linked cells whose upper code is 100 or more. The current frame
         * is drawn even when it equals frame 0, because drawTileRange never paints these upper
         * objects into the buffer.
         */
        static void drawOverlay(final Graphics g)
        {
                for(int rowY = tileStartY; rowY <= tileEndY; rowY++)
                {
                        final int pY = (rowY << 4) - lastCameraY;
                        for(int columnX = tileStartX; columnX <= tileEndX; columnX++)
                        {
                                final int pX = (columnX << 4) - lastCameraX;
                                byte tileCode;
                                if((tileCode = groundTiles[rowY][columnX]) >= -127 && tileCode < -99 && tileLinks[tileCode + 127][1] > 99){
                                 final int frameCount = objectFrames[tileLinks[tileCode + 127][1] - 100].length;
                                 drawTile(g, objectFrames[tileLinks[tileCode + 127][1] - 100][frameFromTick(frameCount)], pX, pY);
                        }
                        }
                }
        }
        /**
         * Draws a 16 by 16 tile using the cell from tileFrames. A negative code draws
         * tileFrames[-code] mirrored, and code 0 draws nothing. The plain path leaves the clip on
         * the tile, while the mirrored path resets it to the full screen.
         */
        private static void drawTile(final Graphics g, final int code, final int pX, final int pY)
        {
                if(code > 0){
                        drawTileFrame(g, pX, pY, 16, 16, tileFrames[code], tileSheet);
                }
                else if(code < 0){
                        drawTileFrameMirrored(g, pX, pY, 16, 16, tileFrames[Math.abs(code)], tileSheet);
                }
        }
        /**
         * Finds the cell in a sheet laid out in columns w wide, then draws the whole sheet shifted
         * so that cell lands at x, y, with the clip limiting output to the cell. Example: a sheet
         * 128 wide with 16 by 16 cells and index 10 gives 8 columns and source (32, 16), so the
         * sheet is drawn at (x - 32, y - 16). The clip is left on the cell.
         */
        static void drawTileFrame(final Graphics g, int x, int y, int w, int h, int index, Image img)
        {
                final int columns = img.getWidth() / w;
                final int csx = index % columns * w;
                final int csy = index / columns * h;
                g.setClip(x, y, w, h);
                g.drawImage(img, x - csx, y - csy, 20);
        }
        /**
         * Uses the same cell arithmetic as drawTileFrame, but hands only the cell region to
         * GameResources.drawRegion instead of drawing the whole sheet.
         */
        private static void drawTileFrameMirrored(final Graphics g, int x, int y, int w, int h, int index, Image img)
        {
                final int columns = img.getWidth() / w;
                final int csx = index % columns * w;
                final int csy = index / columns * h;
                g.setClip(x, y, w, h);
                // Transform 2 is passed to GameResources.drawRegion for the mirrored case. The
                // clip is then restored to the full 240 x 240 screen.
                GameResources.drawRegion(g, img, csx, csy, w, h, 2, x, y, 20);
                g.setClip(0, 0, 240, 240);
        }
        /**
         * Converts map pixels to screen pixels; x 300 with cameraX 80 gives 220.
         */
        static int toScreenX(final int x)
        {
                return x - GameMap.cameraX;
        }
        static int toScreenY(final int y)
        {
                return y - GameMap.cameraY;
        }
        /**
         * Returns tick modulo the frame count, after wrapping tick to 0 once it reaches 1000.
         * Example: tick 7 with 3 frames gives frame 1. length must be at least 1, because 0 throws
         * ArithmeticException.
         */
        private static int frameFromTick(final int length)
        {
                if(GameMap.tick >= 1000){
                        GameMap.tick = 0;
                }
                return GameMap.tick % length;
        }
        /**
         * Reads the section table of /res/map/0: a count, then count + 1 offsets, so section idx
         * spans offsets[idx] to offsets[idx + 1]. It skips offsets[idx] bytes counted from the end
         * of the table, copies the section into memory and returns a stream over that copy. On any
         * failure it prints a message and returns null, and loadMap then fails on its first read
         * and reports through its own catch.
         */
        private DataInputStream openMapSection(int idx)
        {
                try
                {
                        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/map/0"));
                        int count = dis.readInt();
                        int[] offsets = new int[count + 1];
                        for(int i = 0; i < count + 1; ++i){
                                offsets[i] = dis.readInt();
                        }
                        byte[] data = new byte[offsets[idx + 1] - offsets[idx]];
                        dis.skipBytes(offsets[idx]);
                        dis.readFully(data);
                        dis.close();
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        return new DataInputStream(bais);
                }
                catch(Exception e)
                {
                        System.out.println("  loadMap  err:" + e + "");//读取地图资源err！
                }
                return null;
        }
        /**
         * Parses one map section in this fixed order: defaultTile, the tileFrames table, the
         * ground grid with its column and row counts, the link table, the object frame lists, then
         * the solid codes. Nothing in the data is delimited, so the order must match the resource
         * exactly. Every count except the tileFrames length is read as a signed byte. Afterwards
         * it sets area, sheet and terrain, creates missing buffers, loads images and requests
         * garbage collection; initBuffer must follow to paint the ground.
         */
        final void loadMap()
        {
                try
                {
                        mapStream = null;
                        DataInputStream dis = mapStream = openMapSection(mapId);
                        defaultTile = dis.readShort();
                        tileFrames = null;
                        tileFrames = new short[dis.readShort()];
                        for(int i = 0; i < tileFrames.length; ++i){
                                tileFrames[i] = dis.readShort();
                        }
                        groundTiles = null;
                        // Stored columns first, then rows, while the grid is indexed
                        // [row][column].
                        int cols = dis.readByte();
                        int rows = dis.readByte();
                        groundTiles = new byte[rows][cols];
                        for(int y = 0; y < rows; ++y)
                        {
                                for(int x = 0; x < cols; ++x){
                                        groundTiles[y][x] = dis.readByte();
                                }
                        }
                        mapWidthPx = groundTiles[0].length << 4;
                        mapHeightPx = groundTiles.length << 4;                       
                        cols = dis.readByte();
                        rows = dis.readByte();
                        tileLinks = null;
                        tileLinks = new byte[rows][cols];
                        for(int y = 0; y < rows; ++y)
                        {
                                for(int x = 0; x < cols; ++x){
                                        tileLinks[y][x] = dis.readByte();
                                }
                        }
                        // Each object's frame count is read just before its frames, so objects may
                        // have different lengths.
                        rows = dis.readByte();
                        objectFrames = null;
                        objectFrames = new byte[rows][];
                        for(int y = 0; y < rows; ++y)
                        {
                                cols = dis.readByte();
                                objectFrames[y] = new byte[cols];
                                for(int x = 0; x < objectFrames[y].length; ++x){
                                        objectFrames[y][x] = dis.readByte();
                                }
                        }
                        final int length = dis.readByte();
                        solidTiles = null;
                        solidTiles = new byte[length];
                        for(int i = 0; i < solidTiles.length; ++i){
                                solidTiles[i] = dis.readByte();
                        }
                        dis.close();
                        dis = (mapStream = null);
                        // sheetIndex selects the tile sheet image loaded below. battleTerrain starts at
                        // 4 and keeps that value for maps 46 and 47.
                        int sheetIndex = 0;
                        battleTerrain = 4;
                        // Area index by map id. Ids not listed, such as 41 to 47, leave
                        // GameState.areaIndex unchanged.
                        switch(mapId)
                        {
                        case 0:
                        case 1:
                        case 2:
                            GameState.areaIndex = 1;
                            break;
                        case 5:
                        case 3:
                        case 4:
                        case 8:
                        case 9:
                            GameState.areaIndex = 2;
                            break;
                        case 6:
                        case 7:
                            GameState.areaIndex = 3;
                            break;
                        case 13:
                        case 10:
                        case 11:
                        case 12:
                        case 16:
                            GameState.areaIndex = 4;
                            break;
                        case 14:
                        case 15:
                            GameState.areaIndex = 5;
                            break;
                        case 22:
                        case 17:
                        case 18:
                            GameState.areaIndex = 6;
                            break;
                        case 21:
                        case 19:
                        case 20:
                            GameState.areaIndex = 7;
                            break;
                        case 28:
                        case 23:
                        case 24:
                            GameState.areaIndex = 8;
                            break;
                        case 25:
                        case 26:
                        case 27:
                            GameState.areaIndex = 9;
                            break;
                        case 29:
                        case 30:
                            GameState.areaIndex = 10;
                            break;
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                            GameState.areaIndex = 11;
                            break;
                        case 35:
                            GameState.areaIndex = 12;
                            break;
                        case 36:
                            GameState.areaIndex = 13;
                            break;
                        case 37:
                            GameState.areaIndex = 14;
                            break;
                        case 38:
                            GameState.areaIndex = 15;
                            break;
                        case 39:
                        case 40:
                            GameState.areaIndex = 16;
                            break;
                    }
                        // Sheet and terrain by id band: 0-2 and 17-22 use sheet 0 and terrain 2;
                        // 3-9 and 23-28 use sheet 1 and terrain 4; 10-16 and 29-34 use sheet 2 and
                        // terrain 5; 35-40 use sheet 3 and terrain 3; 41-45 use sheet 4 and
                        // terrain 1. Example: map 30 fails the first two tests and falls in 29-34.
                        if(mapId < 3 || (mapId > 16 && mapId < 23))
                        {
                                sheetIndex = 0;
                                battleTerrain = 2;
                        }
                        else if(mapId < 10 || (mapId >= 23 && mapId <= 28))
                        {
                                battleTerrain = 4;
                                sheetIndex = 1;
                        }
                        else if(mapId < 17 || (mapId >= 29 && mapId <= 34))
                        {
                                sheetIndex = 2;
                                battleTerrain = 5;
                        }
                        else if(mapId <= 40)
                        {
                                sheetIndex = 3;
                                battleTerrain = 3;
                        }
                        else if(mapId < 46)
                        {
                                battleTerrain = 1;
                                sheetIndex = 4;
                        }
                        else if(mapId == 46)
                        {
                                sheetIndex = 1;
                        }
                        else if(mapId == 47)
                        {
                                sheetIndex = 1;
                        }
                        // The ground buffer and its Graphics are made once and reused by later
                        // maps.
                        if(groundBuffer == null)
                        {
                                groundBuffer = Image.createImage(240, 213);
                                groundGraphics = groundBuffer.getGraphics();
                        }
                        // Cleared first, so the sheet is always reloaded for the new map from
                        // resource group 5, named by the sheet number.
                        tileSheet = null;
                        if(tileSheet == null)
                        {
                                tileSheet = GameResources.loadImage(5, "" + sheetIndex);//读取地图集合
                        }
                        if(GameResources.portraitImage == null)
                        {
                                GameResources.portraitImage = Image.createImage(40, 50);//头像图片
                        }
                        // Loads images for the sprites in objectList when that list is set.
                        loadSpriteImages();
                        System.gc();
                }
                catch(Exception e)
                {
                        System.out.println(" load map res err: " + e + "");//加载地图资源err出错
                }
        }
        /**
         * Draws sprite number index from objectList at its map position minus the camera. A
         * negative image number draws image abs(n) mirrored, as one cell the size of the whole
         * image. Otherwise the clip is opened to the full screen and the image is drawn plainly.
         * Nothing is drawn while objectList is null.
         */
        static void drawSprite(final Graphics g, final int index){
                if(objectList == null){
                        return;
                }
                if(objectList[index * 3] < 0){
                        drawTileFrameMirrored(g, objectList[1 + index * 3] - cameraX, objectList[2 + index * 3] - cameraY, spriteImages[Math.abs(objectList[index * 3])].getWidth(), spriteImages[Math.abs(objectList[index * 3])].getHeight(), 0, spriteImages[Math.abs(objectList[index * 3])]);
                }
                else{
                        g.setClip(0, 0, 240, 240);
                        g.drawImage(spriteImages[objectList[index * 3]], objectList[1 + index * 3] - cameraX, objectList[2 + index * 3] - cameraY, 20);
                }
        }
        /**
         * Tests rect as x, y, width and height against each box. The span from the lower start to
         * the other side's end must be shorter than the two widths together, and likewise for
         * heights, so touching edges do not count. Example: rect {0, 0, 10, 10} and box {10, 0, 5,
         * 5} span 0 to 15, which is not below 15, so there is no hit. The first hit returns true.
         */
        static boolean checkCollision(int[] rect)
        {
                if(collisionBoxes == null){
                        return false;
                }
                try
                {
                        for(int i = 0; i < collisionBoxes.length >> 2; ++i)
                        {
                                final int boxX = collisionBoxes[i << 2];
                                final int boxY = collisionBoxes[(i << 2) + 1];
                                final int boxW = collisionBoxes[(i << 2) + 2];
                                final int boxH = collisionBoxes[(i << 2) + 3];
                                int minX;
                                int maxX;
                                if(rect[0] < boxX)
                                {
                                    minX = rect[0];
                                    maxX = boxX + boxW;
                                }
                                else
                                {
                                    minX = boxX;
                                    maxX = rect[0] + rect[2];
                                }
                                int minY;
                                int maxY;
                                if(rect[1] < boxY)
                                {
                                    minY = rect[1];
                                    maxY = boxY + boxH;
                                }
                                else
                                {
                                    minY = boxY;
                                    maxY = rect[1] + rect[3];
                                }
                                if(maxX - minX < rect[2] + boxW && maxY - minY < rect[3] + boxH){
                                        return true;
                                }
                        }
                }
                catch(final Exception e){
                        System.out.println(" build colid er : " + e);//创建碰撞检测出错
                }
                return false;
        }
        /**
         * Loads each image named in objectList into spriteImages from resource group 6. The
         * absolute value is used so mirrored and plain entries share one image, and images already
         * cached are kept.
         */
        private static void loadSpriteImages(){
                //设置精灵数组
                if(objectList == null){
                        return;
                }
                final int[] imageIds = new int[objectList.length / 3];
                for(int i = 0; i < imageIds.length; ++i){
                        imageIds[i] = objectList[i * 3];
                }
                for(int i = 0; i < imageIds.length; ++i){
                        if(spriteImages[Math.abs(imageIds[i])] == null){
                                spriteImages[Math.abs(imageIds[i])] = GameResources.loadImage(6, "" + Math.abs(imageIds[i]));
                        }
                }
        }
        /**
         * Visibility test against a 240 by 213 view, inclusive at the edges: a box starting at x =
         * 240, or ending exactly at 0, still counts as on screen.
         */
        static final boolean isOnScreen(final int x, final int y, final int w, final int h)
        {
                if(x + w >= 0 && x <= 240 && y + h >= 0 && y <= 213){
                        return true;
                }
                return false;
        }
        //四个角的图块都属于阻挡图块时返回true
        static boolean isSolidArea(int[] rect)
        {
                final int[] cells = new int[4];
                final int[] codes = new int[4];
                // Corner cells are taken one pixel inside the left and top edges and one pixel
                // short of the right and bottom edges. Example: rect {32, 16, 16, 16} gives
                // columns 33 >> 4 = 2 and 47 >> 4 = 2 and rows 1 and 1, so all four corners are
                // cell (2, 1).
                cells[0] = rect[0] + 1 >> 4;
                cells[1] = rect[0] + (rect[2] - 1) >> 4;
                cells[2] = rect[1] + 1 >> 4;
                cells[3] = rect[1] + (rect[3] - 1) >> 4;
                // A rectangle reaching outside the grid counts as not blocked.
                if(cells[0] < 0 || cells[1] >= groundTiles[0].length || cells[2] < 0 || cells[3] >= groundTiles.length){
                        return false;
                }
                codes[0] = groundTiles[cells[2]][cells[0]];
                codes[1] = groundTiles[cells[2]][cells[1]];
                codes[2] = groundTiles[cells[3]][cells[0]];
                codes[3] = groundTiles[cells[3]][cells[1]];
                for(int i = 0; i < 4; ++i)
                {
                        // The absolute value lets a mirrored tile code match the same entry as its
                        // plain code. The area is solid only when all four corners match.
                        final int abs = Math.abs(codes[i]);
                        boolean solid = false;
                        for(int j = 0; j < solidTiles.length; ++j){
                                if(abs == solidTiles[j]){
                                        solid = true;
                                        break;
                                }
                        }
                        if(!solid){
                                return false;
                        }
                }
                return true;
        }
        // Map layer images and map data that GameResources releases when a scene is unloaded
        // (unloadScene, resetSprites). Nothing fills them yet.
        static Image overlay;
        static Image background;
        static Image foreground;
        static Image shadow;
        static Image decoration;
        static Image animation;
        static Image[] tileLayers = new Image[2];
        static short[] collisionData;
        static short[][] eventData;

        // Camera mode of the map view. Quitting to the main menu clears it to 0 (GameMenuScreen).
        static int cameraMode;
}
