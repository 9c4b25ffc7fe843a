/*
 * Draws a framed, optionally titled grid of text items with a highlighted selection, and moves
 * that selection with keys. Cells are numbered row by row, so a cell's index is row * columns +
 * col, and itemCount rather than items.length limits them. The constructor runs setLayout, then
 * replaces the cell width, resets the selection and makes this menu the single static focused one.
 * Only the focused, enabled menu paints its highlight. A select key hands the chosen index to
 * iApp.gameScreen.onMenuAction, while removeItem and advanceScroll adjust the window of rows that
 * paint draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListMenu {

    public String items[],
            icons[];

    public int originX,
            originY,
            visibleRows,
            columns,
            cellWidth,
            rowHeight;
    /**
     * Starts at -1, but the constructor's resetSelection sets it to 0. It is a cell index, not a
     * row.
     */
    int selectedIndex = -1;
    /**
     * First item row shown in the window; paint draws rows scrollRow through scrollRow +
     * visibleRows - 1.
     */
    int scrollRow;
    int totalRows;
    public boolean enabled,
            visible,
            focusable,
            needsRedraw;

    public String title = null;
    private int iconOffsetX;
    public int contentOffsetX;
    public boolean autoScroll;
    /**
     * scrollOffset is the pixel lift applied to every drawn row while advanceScroll slides toward
     * the next row.
     */
    int scrollOffset,
            scrollPhase;
    public int itemCount;
    int animTick;
    /**
     * Shared by all menus, so calling focus() on one takes the highlight away from every other.
     */
    static ListMenu focusedMenu;

    /**
     * Value 1 centres each item's text across the whole menu width; any other value draws the text
     * from the cell start.
     */
    public byte alignment;
    int spacing = 0;

    public ListMenu(String title, String items[], int originX, int originY, int visibleRows, int columns, int cellOffset) {
        enabled = true;
        visible = true;
        focusable = true;
        autoScroll = false;
        this.title = title;
        this.items = items;
        setLayout(this.items == null ? 0 : this.items.length, originX, originY, visibleRows, columns);
        // Must follow setLayout, which sets cellWidth to 35; this sum replaces that value.
        this.cellWidth = cellOffset + MenuCanvas.topOffset;
        resetSelection();
        focus();
    }

    /**
     * The row count is itemCount / columns rounded up: 7 items in 2 columns give 3, and since 3 *
     * 2 < 7 it becomes 4.
     */
    private void setLayout(int itemCount, int originX, int originY, int visibleRows, int columns) {
        this.originX = originX;
        this.originY = originY;
        this.visibleRows = visibleRows;
        this.columns = columns;
        cellWidth = 35;
        rowHeight = 16 + MenuCanvas.textOffsetY;
        needsRedraw = true;
        this.itemCount = itemCount;
        totalRows = itemCount / this.columns;
        if (totalRows * this.columns < itemCount) {
            totalRows++;
        }
    }

    public void resetSelection() {
        selectedIndex = 0;
        scrollRow = 0;
    }

    /**
     * handleKey passes the selected index as y, so onMenuAction receives the item number there and
     * 0 as x.
     */
    protected final void handleTouch(int x, int y) {
        iApp.gameScreen.onMenuAction(this, x, y);
    }

    public void focus() {
        focusedMenu = this;
    }

    public void paint(Graphics graphics) {
        // animTick climbs by 70 on each paint and restarts at 0 once it passes 10000.
        animTick += 70;

        if (animTick > 10000) {
            animTick = 0;
        }

        int titleHeight = 0;

        if (title == null) {
            titleHeight = 0;
        } else {
            titleHeight = 20 + MenuCanvas.padding;
        }

        if (visible) {
            graphics.setColor(0xaa0000);

            // The frame is drawn only when visible: a red fill, then black, yellow and orange
            // outlines, each inset by one more pixel. Its width matches getWidth(), and its height
            // uses 6 px of padding instead of 8 when there are no rows, no columns or no items.
            int verticalPadding = 8;
            if (visibleRows == 0
                    || columns == 0
                    || items == null) {
                verticalPadding = 6;
            }
            graphics.fillRect(originX, originY - 1, (cellWidth * columns) + 8, (rowHeight * visibleRows) + verticalPadding + titleHeight);
            graphics.setColor(0);
            graphics.drawRect(originX, originY - 1, (cellWidth * columns) + 8, (rowHeight * visibleRows) + verticalPadding + titleHeight);
            graphics.setColor(0xffff00);
            graphics.drawRect(originX + 1, originY, (cellWidth * columns) + 6, ((rowHeight * visibleRows) + verticalPadding + titleHeight) - 2);
            graphics.setColor(0xde8d00);
            graphics.drawRect(originX + 2, originY + 1, (cellWidth * columns) + 4, ((rowHeight * visibleRows) + verticalPadding + titleHeight) - 4);
        }

        if (title != null) {
            graphics.setColor(0xffffff);
            Game.drawOutlinedText(graphics, title, originX + 6, originY + 3, 0, 0xffff00);
        }

        int columnOffset = 0;
        int rowOffset = 0;
        int baseY = 0;

        // Only the window of visibleRows rows starting at scrollRow is drawn, and cells at or past
        // itemCount stay blank.
        for (int row = scrollRow; row < scrollRow + visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                columnOffset = originX + (cellWidth * col) + rowOffset;
                baseY = originY + (rowHeight * (row - scrollRow)) + rowOffset;

                if (items != null) {
                    int alignmentShift = 0;
                    // Text is drawn twice: first in dark red one pixel right and down as a shadow,
                    // then in yellow on top.
                    graphics.setColor(0x790000);
                    // Centring uses the full menu width. With cellWidth 60, one column and 30 px
                    // of text, the shift is (60 - 30) / 2 - 5 = 10.
                    if (alignment == 1 && (row * columns) + col < itemCount) {
                        alignmentShift = (((cellWidth * columns) - Game.measureTextWidth(items[(row * columns) + col])) / 2) - 5;
                    }
                    if ((row * columns) + col < itemCount) {
                        graphics.drawString(items[(row * columns) + col], columnOffset + rowOffset + contentOffsetX + 9 + alignmentShift + 1, (baseY + titleHeight) - scrollOffset + 6, 20);
                    }
                    graphics.setColor(0xffff00);
                    if (alignment == 1 && (row * columns) + col < itemCount) {
                        alignmentShift = (((cellWidth * columns) - Game.measureTextWidth(items[(row * columns) + col])) / 2) - 5;
                    }
                    if ((row * columns) + col < itemCount) {
                        graphics.drawString(items[(row * columns) + col], columnOffset + rowOffset + contentOffsetX + 9 + alignmentShift, (baseY + titleHeight) - scrollOffset + 5, 20);
                    }
                }
                // The highlight box uses the yellow set for the text and is skipped while
                // Game.screenState is 45. The icon for that cell, indexed like items, is still
                // drawn 16 px above the row.
                if ((this == focusedMenu)
                        && selectedIndex == (row * columns) + col
                        && enabled) {
                    if (Game.screenState != 45) {
                        graphics.drawRect(columnOffset + rowOffset + contentOffsetX + 6, (baseY + titleHeight) - scrollOffset + 4, cellWidth - 4, rowHeight - 2);
                    }
                    if (icons != null) {
                        Game.drawOutlinedText(graphics, icons[(row * columns) + col], columnOffset + iconOffsetX + contentOffsetX, (baseY + titleHeight) - 16, 0, 0xffffff);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for an empty menu, or when the selection points past the last item, for example
     * after removeItem.
     */
    public int getSelectedIndex() {
        if (itemCount > 0 && selectedIndex < itemCount) {
            return selectedIndex;
        } else {
            return -1;
        }
    }

    public void centerHorizontally() {
        originX = (MenuCanvas.screenWidth - getWidth()) / 2;
    }

    public void centerVertically() {
        originY = (MenuCanvas.screenHeight - getHeight()) / 2;
    }

    public int getWidth() {
        return (cellWidth * columns) + 8;
    }

    public int getHeight() {
        int headerHeight = 0;

        if (title != null) {
            headerHeight = 20 + MenuCanvas.padding;
        }
        // A title adds the header that paint() draws, plus 16.
        return (rowHeight * visibleRows) + headerHeight + 16;
    }

    /**
     * A select key with a valid selection fires handleTouch first, and the same key is still
     * checked against the movement cases below.
     */
    public void handleKey(int key) {
        if (!enabled) {
            return;
        }
        if (Game.isSelectKey(key) && getSelectedIndex() >= 0 && getSelectedIndex() < itemCount) {
            handleTouch(0, getSelectedIndex());
        }
        switch (key) {
            case -4:
            // Only menus with more than one column move across, wrapping after the last visible
            // cell (3 rows by 2 columns stop at 5).
            case Canvas.KEY_NUM6:
                if (columns > 1) {
                    if (selectedIndex < (visibleRows * columns) - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                        scrollRow = 0;
                    }
                }
                break;

            case -3:
            // Stepping back from 0 jumps to the last item and scrolls to the final page.
            case Canvas.KEY_NUM4:
                if (columns > 1) {
                    if (selectedIndex >= 1) {
                        selectedIndex--;
                    } else {
                        selectedIndex = itemCount - 1;
                        scrollRow = Math.max(0, totalRows - visibleRows);
                    }
                }
                break;

            // Moving down scrolls one row only when rows remain below the window and the selection
            // is at or below the window's middle. With 10 rows, 4 visible, scrollRow 0 and the
            // selection in row 2, 2 >= 2, so scrollRow becomes 1. From the last row the selection
            // wraps to 0 and the window returns to the top.
            case -2:
            case Canvas.KEY_NUM8:
                if (totalRows > 1) {
                    if ((totalRows - scrollRow) > visibleRows
                            && (selectedIndex / columns - scrollRow) >= visibleRows / 2) {
                        scrollRow++;
                    }
                    if (selectedIndex < (totalRows - 1) * columns) {
                        selectedIndex += columns;
                    } else {
                        selectedIndex = 0;
                        scrollRow = 0;
                    }
                }
                break;

            // Moving up scrolls back when the selection is at or above the window's middle. From
            // the top row the selection jumps to the last item, and the window moves to the final
            // page, or to row 0 when all rows fit.
            case -1:
            case Canvas.KEY_NUM2:
                if (totalRows > 1) {
                    if (scrollRow > 0
                            && (selectedIndex / columns - scrollRow) <= visibleRows / 2) {
                        scrollRow--;
                    }
                    if (selectedIndex >= columns) {
                        selectedIndex -= columns;
                    } else {
                        selectedIndex = itemCount - 1;
                        if (visibleRows > totalRows) {
                            scrollRow = 0;
                        } else {
                            scrollRow = totalRows - visibleRows;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Items after itemIndex shift left one place. The array keeps its length and its last slot
     * keeps its old value, because itemCount alone limits what is drawn.
     */
    public void removeItem(int itemIndex) {
        for (int i = itemIndex; i < itemCount - 1; i++) {
            items[i] = items[i + 1];
        }
        itemCount--;
        totalRows = itemCount / columns;
        if (totalRows * columns < itemCount) {
            totalRows++;
        }
        // When fewer rows remain than are shown, the window shrinks to fit, and a selectedIndex at
        // or past the new totalRows steps back by one.
        if (visibleRows > totalRows) {
            visibleRows = totalRows;
            if (selectedIndex >= totalRows) {
                selectedIndex--;
            }
        }
        // If the window now runs past the last row, it scrolls up one row and the selection steps
        // back with it. With 5 items, one column, 3 visible and scrollRow 2, 4 rows remain; 4 - 2
        // < 3, so scrollRow becomes 1.
        if ((totalRows - scrollRow) < visibleRows
                && scrollRow > 0) {
            scrollRow--;
            selectedIndex--;
        }
    }

    /**
     * Each call lifts the rows 6 px. Once the lift reaches rowHeight it resets to 0 and scrollRow
     * moves on, so with rowHeight 18 the third call advances a row. Scrolling stops once the last
     * row is in view.
     */
    public void advanceScroll() {
        if (autoScroll
                && scrollRow < totalRows - visibleRows) {
            scrollOffset += 6;

            if (scrollOffset >= rowHeight) {
                scrollOffset = 0;
                scrollRow++;
                scrollPhase = 0;
            }
        }
    }
}
