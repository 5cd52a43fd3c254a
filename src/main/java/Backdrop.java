/*
 * Draws a tile map, either tile by tile from a tileset strip or, once pre-rendered, as one cached
 * image. loadMap builds the grid from resources, and renderToBackBuffer paints every tile once
 * into Engine.backBuffer. After that, paintRegion only blits that image. The size getters read the
 * grid until cachedImage is set and the image after that. The grid is indexed [column][row]; each
 * non-null cell holds a tileset index and, optionally, an overlay index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop {

    public Image tilesetImage;
    public Image overlayImage;
    public short[][][] tiles;
    public int tileWidth;
    public int tileHeight;
    public Image cachedImage;

    public final void renderToBackBuffer(int scrollX, int scrollY) {
        // The shared back buffer is kept when it is big enough and replaced only when smaller than
        // the map; dropping it and collecting first frees its memory before the new allocation.
        if (Engine.backBuffer == null
                || Engine.backBuffer.getWidth() < getPixelWidth()
                || Engine.backBuffer.getHeight() < getPixelHeight()) {
            Engine.backBuffer = null;
            Engine.collectGarbage();
            Engine.backBuffer = Image.createImage(getPixelWidth(), getPixelHeight());
        }
        paintRegion(Engine.backBuffer.getGraphics(), 0, 0, 0, 0, getPixelWidth(), getPixelHeight());
        // cachedImage is the same object as Engine.backBuffer, and it may be larger than the map,
        // so the size getters then report the buffer's size; with tilesetImage nulled only the
        // cached path can draw.
        cachedImage = Engine.backBuffer;
        tilesetImage = null;
    }

    public static final Backdrop loadMap(int resId) throws Exception {
        Backdrop bd = new Backdrop();
        bd.tilesetImage = Engine.resources.createImage(resId);
        bd.tiles = Engine.resources.readShortGrids(1);
        // Fixed 16x16 tiles let paintRegion use shifts instead of division.
        bd.tileHeight = 16;
        bd.tileWidth = 16;
        return bd;
    }

    public final int getPixelWidth() {
        if (cachedImage == null)
            return tiles != null ? tiles.length * tileWidth : 0;
        return cachedImage.getWidth();
    }

    public final int getPixelHeight() {
        if (cachedImage == null)
            return tiles != null ? tiles[0].length * tileHeight : 0;
        return cachedImage.getHeight();
    }

    public final void paintRegion(Graphics g, int viewX, int viewY, int destX, int destY,
                                 int width, int height) {
        int clipX = destX - viewX;
        int clipY = destY - viewY;
        if (cachedImage != null) {
            // The cached path limits drawing to a fixed 176x208 area, narrows that to the region,
            // then draws the whole image shifted by the scroll; anchor 20 is TOP|LEFT.
            g.setClip(0, 0, 176, 208);
            g.clipRect(clipX, clipY, width, height);
            g.drawImage(cachedImage, -viewX, -viewY, 20);
            return;
        }
        int startCol, endCol;
        // The column range covers every tile the region touches: destX 40 and width 100 give
        // columns 2 to 8, the increment below makes the end exclusive at 9, and both ends are
        // clamped to the grid.
        if (tileWidth == 16) {
            startCol = destX >> 4;
            endCol = (destX + width) >> 4;
        } else {
            startCol = destX / tileWidth;
            endCol = (destX + width) / tileWidth;
        }
        int startRow, endRow;
        if (tileHeight == 16) {
            startRow = destY >> 4;
            endRow = (destY + height) >> 4;
        } else {
            startRow = destY / tileHeight;
            endRow = (destY + height) / tileHeight;
        }
        endCol++;
        endRow++;
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        if (endCol > tiles.length) endCol = tiles.length;
        if (endRow > tiles[0].length) endRow = tiles[0].length;
        int drawX = startCol * tileWidth - viewX;
        for (int col = startCol; col < endCol; col++) {
            int drawY = startRow * tileHeight - viewY;
            for (int row = startRow; row < endRow; row++) {
                short[] cell = tiles[col][row];
                if (cell != null) {
                    g.setClip(clipX, clipY, width, height);
                    g.clipRect(drawX, drawY, tileWidth, tileHeight);
                    // The tileset is a horizontal strip: shifting it left by index times tileWidth
                    // puts the wanted tile under the one-tile clip set just above.
                    g.drawImage(tilesetImage, drawX - cell[0] * tileWidth, drawY, 20);
                    if (cell.length > 1) {
                        g.drawImage(overlayImage, drawX - cell[1] * tileWidth, drawY, 20);
                    }
                }
                drawY += tileHeight;
            }
            drawX += tileWidth;
        }
    }
}
