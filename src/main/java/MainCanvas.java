/*
 * Draws every screen of a keypad chat client (login, home, rooms, a tab page, a markup-driven
 * page, the chat view and sign-up) and turns key presses into focus moves, toggles and command
 * strings. paint picks a draw method from the static screen field, and each method lays out its
 * rows top-down from scrollPositions[screen], numbering them with a running cursor. The row whose
 * number equals focusIndexes[screen] stores its action in actionTarget and its bounds, which
 * clampScroll uses to scroll. keyPressed and handleSelect then read actionTarget, itemCount and
 * the recorded row indexes, so key handling relies on values set by the most recent paint.
 * commandAction copies edited text into textValues and sends chat messages, while most state is
 * static and shared with CommandHandler and ChatRoomManager.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the CommandListener for itself and for every TextBox it creates, so field edits and the
 * chat Send and Back commands all arrive in commandAction.
 */
public final class MainCanvas extends Canvas implements CommandListener {

    // ===== Text fields: 0,1 = login, 2 = room name, 3..7 = sign up, 8 = markup page =====
    public static int maxFields = 9;
    /**
     * Set during paint by drawTextField when the focused row is a text field; handleSelect and the
     * slot loops read it to pick which TextBox to show. It keeps its last value after focus leaves
     * a field, so it is always checked together with actionTarget.
     */
    public static int activeTextIndex = -1;

    /**
     * Indexed by text slot; handleSelect and commandAction only scan the first maxFields entries.
     * drawTextField rebuilds the box and its two commands for its slot on every paint.
     */
    public static TextBox[] textBoxes = new TextBox[50];
    public static Command[] okCommands   = new Command[50];
    public static Command[] backCommands = new Command[50];
    /**
     * Committed text per slot. The constructor fills all 50 with "" so no slot is null, then loads
     * slots 0 and 1 from the record store.
     */
    public static String[] textValues    = new String[50];

    // Command listener handles the chat typing box
    public TextBox chatInput;
    /**
     * Commands of chatInput, matched by identity in commandAction.
     */
    public Command backCommand, sendCommand;

    // ===== Font settings =====
    public static final int[] fontStyles = {
        Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC
    };
    /**
     * Only index 0 of fontFaces is used, with style index 0 or 1 and size index 0 or 1, giving the
     * plain or bold small system font and the bold medium title font.
     */
    public static final int[] fontSizes = {
        Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
    };
    public static final int[] fontFaces = {
        Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL
    };
    /**
     * Shared by drawSoftKeys, drawColoredText and the wrap helpers; several row drawers reassign
     * it to the plain small system font. The constructor sets it first so it is never null when
     * paint runs.
     */
    public static Font menuFont;

    /**
     * Used here only to call exitMIDlet from the login screen.
     */
    public max99 midlet;
    /**
     * Counts paints; nothing in this class reads it.
     */
    public static int paintCount = 0;

    // login checkbox states
    public static int rememberPassword = 0;
    /**
     * Login checkbox values, 0 or 1, flipped by handleSelect and loaded from records 3 and 4 of
     * the settings store at construction.
     */
    public static int invisibleMode = 0;

    // rooms radio options
    public static int joinSelected   = 1;
    /**
     * Radio group for the rooms screen; handleSelect sets one of the three to 1 and the other two
     * to 0.
     */
    public static int createSelected = 0;
    public static int searchSelected = 0;
    /**
     * Row numbers of the three radios, recorded by drawRooms during paint so handleSelect can
     * compare them with the focus index.
     */
    public int joinIndex = 0;
    public int createIndex = 0;
    public int searchIndex = 0;

    // room sections expansion
    public int chatRoomsExpanded  = 1;
    /**
     * Section flags for the rooms screen: 1 shows the section's rows, 0 hides them.
     * playRoomsExpanded also sets the glyph of every group_c header on the markup page.
     */
    public int playRoomsExpanded  = 1;
    public int savedRoomsExpanded = 1;
    /**
     * Row numbers of the three section headers, recomputed on each paint because collapsing a
     * section shifts every later row.
     */
    public int chatRoomsToggleIndex  = 0;
    public int playRoomsToggleIndex  = 0;
    public int savedRoomsToggleIndex = 0;

    /**
     * Screen that both soft keys return to when leaving the markup page (screen 4).
     */
    public static int returnScreen = 1;
    public static int userListAction  = -1;   // user list page: 0 = private chat, 1 = kick, -1 = none

    // chat state
    public static String currentRoomName = "";
    /**
     * Index of the shown chat room. It indexes roomNames, roomTypes, messageNames, messageBodies,
     * scrollOffsets and paneTops, which must all be kept in step.
     */
    public static int selectedIndex = 0;
    /**
     * messageNames and messageBodies each hold one Vector per room, cast back to Vector in
     * drawChat; roomTypes holds "r" for a room or "p" for a one-to-one chat.
     */
    public static Vector messageNames  = new Vector();
    public static Vector messageBodies = new Vector();
    public static Vector roomNames     = new Vector();
    public static Vector roomTypes     = new Vector();
    public static Vector roomUnread    = new Vector();

    public static int scrollDirection = 0;   // 0 = current room in left tab, 1 = in right tab
    public static int chatPanelMode   = 0;   // 0 = one panel, 1 = two panels
    /**
     * Per-room scroll, 0 meaning newest messages in view. UP adds two font heights and DOWN
     * removes them, never going below 0. Only the first five rooms get their paneTops set to 40
     * here; later rooms start at the array default of 0.
     */
    public static int[] scrollOffsets = new int[5000];
    /**
     * Per-room y of the first message line; drawMessages moves it upward when content grows past
     * the screen bottom, and never moves it back down.
     */
    public static int[] paneTops      = new int[5000];

    // dialog / progress
    public static int showProgress = 0;
    /**
     * When 1, paint draws the dialog over the current screen, draw methods stop changing the
     * soft-key labels, and the first press of either soft key only clears this flag.
     */
    public static int errorFlag = 0;
    public static String errorTitle   = "";
    public static String errorMessage = "";
    /**
     * Percent for the progress bar; drawProgressBar clamps it to 1..100 and writes the clamped
     * value back.
     */
    public static int progressValue = 1;
    public static String progressText = "Please wait...";

    // dialog theme color
    public static int themeRed   = 0xff, themeGreen = 0x80, themeBlue = 0x80;

    /**
     * Refreshed on each paint from getHeight and getWidth.
     */
    public static int screenHeight = 0;
    public static int screenWidth  = 0;

    /**
     * Emoticon frames cut from iconSheet; the constructor fills indexes 0 to 20.
     */
    public Image[] iconFrames = new Image[30];   // emoticon frames
    /**
     * Set to 0 around the right-key command on the home screen and to 1 before a select there;
     * only the right-key path resets it to -1.
     */
    public static int menuState  = -1;

    // soft key labels
    public static String leftKeyLabel  = "";
    /**
     * Read by drawSoftKeys. Screens assign these only while errorFlag is 0, so an open dialog
     * keeps whatever labels were last set.
     */
    public static String rightKeyLabel = "";

    public static String markupPage = "";     // markup of the page shown on screen 4
    /**
     * Number of the last focusable row on the current form, set on each paint; DOWN stops once the
     * focus index reaches it.
     */
    public int itemCount = 0;
    public static String actionTarget = "";    // current focused item's command

    // per-screen navigation state
    public int[] focusIndexes  = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Written during paint by whichever row has the focus and then passed to clampScroll.
     */
    public int[] focusTops     = {0, 0, 0, 0, 0, 0, 0};
    public int[] focusBottoms  = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Starting y of the first row for each screen. The 25 and 42 defaults equal the floors
     * clampScroll uses: 25 on screens with only a 20-pixel header, 42 under a title bar.
     */
    public int[] scrollPositions = {25, 42, 42, 42, 25, 25, 25, 25, 25};

    public static int screen = 0;            // 0 login,1 home,2 rooms,3 dynamic,4 markup,5 chat,6 signup

    public int subMenuOpen = 0;              // overlay submenu open flag
    public int menuCursor  = 0;              // highlighted submenu entry
    /**
     * This class only increments it, once per home-screen item on each paint.
     */
    public int navItemCount = 0;
    /**
     * Counts home-screen section headers during drawHome; after a paint it holds the index of the
     * last header, which bounds the loop in handleSelect.
     */
    public int sectionIndex = 0;
    /**
     * Home-screen section flags; the first two start collapsed and the rest expanded. With 12
     * entries, homeSections can add at most 10 headers.
     */
    public int[] sectionExpanded = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Row number of each home-screen header, recorded during paint so handleSelect can tell which
     * section to toggle.
     */
    public int[] sectionRows     = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * homeSections is split on ';', where a "code" token means the next token is a header title.
     * roomList must split into at least 20 entries because drawRooms reads rooms[0] to rooms[19].
     */
    public static String homeSections  = "";
    public static String roomList      = "";

    // image set
    public Image iconSheet;
    public Image logoImage;
    public Image bulletImage;
    public Image toggleOffIcon;
    public Image toggleOnIcon;
    public Image optionOffIcon;
    public Image optionOnIcon;
    public Image rowIcon;
    /**
     * Slots 0 to 13 are loaded; rows use slots 0, 1, 6, 7 to 11 and 13, and the tabs use slots 5
     * and 12.
     */
    public Image[] menuIcons = new Image[100];

    /**
     * Records 1 to 4 hold username, password, the remember flag and the invisible flag, in that
     * order.
     */
    public static RecordStoreManager settings = new RecordStoreManager();

    public MainCanvas(max99 midlet) {
        // Starts the first five rooms unscrolled, with the message pane top at 40, just under the
        // two-line tab header.
        for (int i = 0; i < 5; i++) {
            scrollOffsets[i] = 0;
            paneTops[i]      = 40;
        }
        for (int i = 0; i < 50; i++) {
            textValues[i] = "";
        }
        // With more than three records the saved values are read; otherwise four defaults are
        // added, so the next launch finds records 1 to 4. Records 3 and 4 go through
        // Integer.parseInt, so they must hold digits.
        settings.open();
        if (settings.getRecordCount() > 3) {
            textValues[0]    = settings.getRecord(1);  // username
            textValues[1]    = settings.getRecord(2);  // password
            rememberPassword = Integer.parseInt(settings.getRecord(3));
            invisibleMode    = Integer.parseInt(settings.getRecord(4));
        } else {
            settings.addRecord("");
            settings.addRecord("");
            settings.addRecord("0");
            settings.addRecord("0");
        }
        settings.close();

        // default sign-up code
        textValues[7] = "mycode";

        // image loading (icons + assets)
        int k = 0;
        try {
            // Loads p0.png to p13.png; any failure in this block sets the error dialog fields, so
            // the first paint shows the exception message.
            for (k = 0; k < 14; k++) {
                menuIcons[k] = Image.createImage("/icons/p" + k + ".png");
            }
            iconSheet     = Image.createImage("/icons/aaa.png");
            logoImage     = Image.createImage("/icons/max.png");
            bulletImage   = Image.createImage("/icons/mx.png");
            toggleOffIcon = Image.createImage("/icons/1.png");
            toggleOnIcon  = Image.createImage("/icons/2.png");
            optionOnIcon  = Image.createImage("/icons/o2.png");
            optionOffIcon = Image.createImage("/icons/o1.png");
        } catch (Exception ioe) {
            errorFlag    = 1;
            errorTitle   = "Error";
            errorMessage = ioe.getMessage();
        }

        // slice the emoticon sheet into 14x14 frames, 7 per row, 3 rows
        for (int r = 0; r < 7; r++) {
            // Each frame is 14x14. Frame r of the first row sits at x = r*14, and rows two and
            // three start at y 14 and 28; frame 9, for example, is cut from (28, 14).
            iconFrames[r] = Image.createImage(iconSheet, r * 14, 0, 14, 14, 0);
        }
        for (int r = 7; r < 14; r++) {
            iconFrames[r] = Image.createImage(iconSheet, (r - 7) * 14, 14, 14, 14, 0);
        }
        for (int r = 14; r < 21; r++) {
            iconFrames[r] = Image.createImage(iconSheet, (r - 14) * 14, 28, 14, 14, 0);
        }

        this.midlet = midlet;
        // Chat entry box of up to 300 characters. Its listener is set to this canvas each time it
        // is shown in keyPressed and handleSelect.
        chatInput   = new TextBox("Enter text to send", "", 300, TextField.ANY);
        backCommand = new Command("Back", Command.BACK, 0);
        sendCommand = new Command("Send", Command.OK, 1);
        chatInput.addCommand(sendCommand);
        chatInput.addCommand(backCommand);
        this.setCommandListener(this);
        menuFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
    }

    // ===== main paint dispatcher =====
    public final void paint(Graphics g) {
        // The counter is bumped and full-screen mode requested on every paint, before the screen
        // size is cached for other methods.
        paintCount++;

        this.setFullScreenMode(true);

        screenHeight = getHeight();
        screenWidth  = getWidth();

        // Only screens 0 to 6 draw anything; any other value leaves the canvas as it was.
        if (screen == 0) {
            drawLogin(g, getWidth(), getHeight());
        } else if (screen == 1) {
            drawHome(g, getWidth(), getHeight());
        } else if (screen == 2) {
            drawRooms(g, getWidth(), getHeight());
        } else if (screen == 3) {
            drawDynamicScreen(g, getWidth(), getHeight());
        } else if (screen == 4) {
            drawMarkupPage(markupPage, getWidth(), getHeight(), g);
        } else if (screen == 5) {
            drawChat(g, getWidth(), getHeight());
        } else if (screen == 6) {
            drawCreateAccount(getWidth(), getHeight(), g);
        }

        // The dialog is painted last so it covers whichever screen is showing. showProgress 1 adds
        // the progress bar.
        if (errorFlag == 1) {
            drawDialog(getWidth(), getHeight(), showProgress, errorTitle, errorMessage, g);
        }

        // Leaves black as the current colour after painting.
        g.setColor(0x000000);
    }

    /**
     * Returns chat state to empty, with no rooms and room 0 selected. drawChat must not run after
     * this until a room is added; the RIGHT key only opens the chat screen while roomNames is not
     * empty.
     */
    public static void resetChat() {
        currentRoomName = "";
        selectedIndex   = 0;
        scrollDirection = 0;
        chatPanelMode   = 0;
        for (int i = 0; i < 5; i++) {
            scrollOffsets[i] = 0;
            paneTops[i]      = 40;
        }
        roomTypes.removeAllElements();
        messageNames.removeAllElements();
        messageBodies.removeAllElements();
        roomNames.removeAllElements();
        roomUnread.removeAllElements();
    }

    // ===== chat screen =====
    private void drawChat(Graphics g, int w, int h) {
        // Messages are drawn first and the top 20 pixels are then cleared, so lines scrolled
        // upward disappear under the tab header.
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        String leftName  = "";
        String rightName = "";

        Font plainFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
        Font boldFont  = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);

        // Casts this room's entries to Vector and draws bodies with colour slot 1 and emoticons
        // on, keeping lines between y 30 and the screen height.
        drawMessages((Vector) messageNames.elementAt(selectedIndex),
             (Vector) messageBodies.elementAt(selectedIndex), 2, 1,
             1, w, h, g);

        g.setColor(0xffffff);
        g.fillRect(0, 0, w, 20);

        // decide which tab names to show (scroll-through-chats logic)
        if (selectedIndex == 0 & roomNames.size() > 1) {
            // Tab names by example with rooms A, B, C, D. Index 0 shows A|B; index 3, the last,
            // shows C|D; index 2 shows C|D when scrollDirection is 0 and B|C when it is 1. A
            // single room shows only A on the left.
            rightName = roomNames.elementAt(1) + "";
            leftName  = roomNames.elementAt(0) + "";
        } else if (selectedIndex == 0 & roomNames.size() == 1) {
            leftName = roomNames.elementAt(0) + "";
        } else if (selectedIndex + 1 == roomNames.size()) {
            leftName  = roomNames.elementAt(selectedIndex - 1) + "";
            rightName = roomNames.elementAt(selectedIndex) + "";
        } else if (selectedIndex > 0 & selectedIndex + 1 < roomNames.size()) {
            if (scrollDirection == 0) {
                leftName  = roomNames.elementAt(selectedIndex) + "";
                rightName = roomNames.elementAt(selectedIndex + 1) + "";
            } else if (scrollDirection == 1) {
                leftName  = roomNames.elementAt(selectedIndex - 1) + "";
                rightName = roomNames.elementAt(selectedIndex) + "";
            }
        }

        g.setColor(0xff8080);
        g.drawLine(0, 20, w, 20);
        g.drawLine(0, 21, w, 21);

        // Kept as a static field for commandAction, which uses it as the target of room messages.
        currentRoomName = roomNames.elementAt(selectedIndex) + "";

        // Each tab is (w-50)/2 wide, the left one at x 25 and the right one at w/2; with w 176
        // that gives 63-pixel tabs at x 25 and 88. Names are drawn twice, one pixel apart, for a
        // shadow.
        if (scrollDirection == 0) {
            if (chatPanelMode == 0) {
                // single panel showing current room
                g.setColor(0xff8080);
                g.fillRect(25, 0, (w - 50) / 2, 20);
                drawSideShadow(25, 0, 20, 2, 0x6e, g);
                drawSideShadow(w / 2, 0, 20, 1, 0x5a, g);
                g.setColor(0xff0000);
                drawTruncatedText(26, 17, (w - 48) / 2, leftName, boldFont, g);
                g.setColor(0xffffff);
                drawTruncatedText(27, 16, (w - 48) / 2, leftName, boldFont, g);
            } else if (chatPanelMode == 1) {
                // dual panel: current room + next room
                g.setColor(0xffc6c6);
                g.fillRect(w / 2, 0, (w - 50) / 2, 20);
                g.setColor(0xff8080);
                g.fillRect(25, 0, (w - 50) / 2, 20);
                drawSideShadow(25, 0, 20, 2, 0x6e, g);
                drawSideShadow(w / 2, 0, 20, 1, 0x5a, g);
                drawSideShadow(w - 25, 0, 20, 1, 0xc6, g);
                g.setColor(0xff0000);
                drawTruncatedText(26, 17, (w - 48) / 2, leftName, boldFont, g);
                g.setColor(0xffffff);
                drawTruncatedText(27, 16, (w - 48) / 2, leftName, boldFont, g);
                g.setColor(0x000000);
                drawTruncatedText(w / 2 + 7, 17, (w - 48) / 2, rightName, plainFont, g);
            }
        } else if (scrollDirection == 1) {
            // current room shown in the right tab
            g.setColor(0xffc6c6);
            g.fillRect(25, 0, (w - 50) / 2, 20);
            g.setColor(0xff8080);
            g.fillRect(w / 2, 0, (w - 50) / 2, 20);
            drawSideShadow(w / 2, 0, 20, 2, 0x6e, g);
            drawSideShadow(w - 25, 0, 20, 1, 0x5a, g);
            drawSideShadow(25, 0, 20, 2, 0xc6, g);
            g.setColor(0x000000);
            drawTruncatedText(26, 17, (w - 48) / 2, leftName, plainFont, g);
            g.setColor(0xff0000);
            drawTruncatedText(w / 2 + 1, 17, (w - 48) / 2, rightName, boldFont, g);
            g.setColor(0xffffff);
            drawTruncatedText(w / 2 + 2, 16, (w - 48) / 2, rightName, boldFont, g);
        }

        // The overlay menu depends on the room type: "r" and "p" each get five entries, and any
        // other type draws no menu even though the soft keys still read Select and Back.
        if (subMenuOpen == 1) {
            String typeVal = roomTypes.elementAt(selectedIndex) + "";
            if (typeVal.compareTo("r") == 0) {   // room
                drawDimOverlay(w, h, g);
                // Each drawMenuEntry returns the y of its own top edge. The innermost call draws the
                // last entry just above the soft-key bar at h - 16, and each outer call stacks its
                // entry 17 pixels higher, ending with depth 0 on top. menuCursor highlights the
                // entry whose depth matches, and the DOWN key stops at 4 because there are five
                // entries.
                drawMenuEntry(g, "Mute user", "mnuNothing>5", 3,
                        drawMenuEntry(g, "Private chat", "mnuPrivateChat>5", 3,
                        drawMenuEntry(g, "Kick", "mnuKick>5", 3,
                        drawMenuEntry(g, "Leave", "mnuLeave>5", 3,
                        drawMenuEntry(g, "Exit", "mnuExit>5", 3, h - 16, w, 4), w, 3), w, 2), w, 1), w, 0);
            } else if (typeVal.compareTo("p") == 0) {  // one-to-one
                drawDimOverlay(w, h, g);
                drawMenuEntry(g, "Add contact", "mnuNothing>5", 3,
                        drawMenuEntry(g, "Send sms", "mnuSendSms>5", 3,
                        drawMenuEntry(g, "Block", "mnuBlock>5", 3,
                        drawMenuEntry(g, "Check Profile", "mnuCheckProfile>5", 3,
                        drawMenuEntry(g, "Close Chat", "mnuCloseChat>5", 3, h - 16, w, 4), w, 3), w, 2), w, 1), w, 0);
            }
        }
        // Labels follow the submenu state, and are left untouched while a dialog is up.
        if (errorFlag == 0) {
            if (subMenuOpen == 1) {
                leftKeyLabel  = "Select";
                rightKeyLabel = "Back";
            } else {
                leftKeyLabel  = "Menu";
                rightKeyLabel = "Write";
            }
        }
        drawSoftKeys(g, w, h);
    }

    /**
     * Each of the three tabs is w/3-3 wide, with boxes 4 pixels narrower; with w 176 that is
     * tabWidth 55 and boxes of 51 at x 10, 63 and 116. Each screen then repaints its own tab in
     * the darker colour.
     */
    private static void drawTabs(Graphics g, int w) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, 20);
        int tabWidth = w / 3 - 3;

        g.setColor(0xffc6c6);   // tab bg (lighter)
        g.fillRect(10, 3, tabWidth - 4, 17);
        g.setColor(0xff8080);   // tab border
        g.drawRect(10, 3, tabWidth - 4, 17);
        g.setColor(0xffc6c6);
        g.fillRect(tabWidth + 8, 3, tabWidth - 4, 17);
        g.setColor(0xff8080);
        g.drawRect(tabWidth + 8, 3, tabWidth - 4, 17);
        g.setColor(0xffc6c6);
        g.fillRect(2 * tabWidth + 8 - 2, 3, tabWidth - 4, 17);
        g.setColor(0xff8080);
        g.drawRect(2 * tabWidth + 8 - 2, 3, tabWidth - 4, 17);
    }

    /**
     * Screen 3 only draws the header with the third tab highlighted. It has no rows, so UP, DOWN
     * and FIRE change nothing there.
     */
    private void drawDynamicScreen(Graphics g, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0xff8080);
        g.drawLine(0, 20, w, 20);
        g.drawLine(0, 21, w, 21);
        int tabWidth = w / 3 - 3;
        drawTabs(g, w);
        g.setColor(0xff8080);
        g.fillRect(2 * tabWidth + 8 - 2, 0, tabWidth - 4, 20);
        drawSideShadow(2 * tabWidth + 8 - 2, 0, 20, 2, 0x6e, g);
        drawSideShadow(3 * tabWidth + 8 - 6, 0, 20, 1, 0x5a, g);
        drawTitle(w, "DYNAMIC MAX", g);
        if (errorFlag == 0) {
            leftKeyLabel  = "menu";
            rightKeyLabel = "Options";
        }
        drawSoftKeys(g, w, h);
    }

    // ===== rooms screen =====
    private void drawRooms(Graphics g, int w, int h) {
        // Indexes 0 to 9 fill Chat rooms, 10 to 14 Play rooms and 15 to 19 Saved Chat Rooms.
        String[] rooms = ChatRoomManager.splitString(roomList, ';');
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        int cursor;
        cursor = 0;
        // The chat header is always row 0; later rows are numbered only for what is drawn. With
        // every section open, play is row 11, saved 17, the text field 23, the radios 24 to 26 and
        // Ok 27.
        chatRoomsToggleIndex = 0;
        int y2 = drawExpandableItem(5, scrollPositions[2], w, "Chat rooms", cursor, chatRoomsExpanded, g);
        if (chatRoomsExpanded == 1) {
            // Chat and saved rooms use icon slot 0 and an action of the room name plus ">-2"; play
            // rooms use slot 6 and ">-3".
            int y3 = drawIconItem(10, y2, w, rooms[0], rooms[0] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[1], rooms[1] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[2], rooms[2] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[3], rooms[3] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[4], rooms[4] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[5], rooms[5] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[6], rooms[6] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[7], rooms[7] + ">-2", ++cursor, 0, g);
            y3 = drawIconItem(10, y3, w, rooms[8], rooms[8] + ">-2", ++cursor, 0, g);
            y2 = drawIconItem(10, y3, w, rooms[9], rooms[9] + ">-2", ++cursor, 0, g);
        }

        ++cursor;
        playRoomsToggleIndex = cursor;
        y2 = drawExpandableItem(5, y2, w, "Play rooms", cursor, playRoomsExpanded, g);
        if (playRoomsExpanded == 1) {
            y2 = drawIconItem(10, y2, w, rooms[10], rooms[10] + ">-3", ++cursor, 6, g);
            y2 = drawIconItem(10, y2, w, rooms[11], rooms[11] + ">-3", ++cursor, 6, g);
            y2 = drawIconItem(10, y2, w, rooms[12], rooms[12] + ">-3", ++cursor, 6, g);
            y2 = drawIconItem(10, y2, w, rooms[13], rooms[13] + ">-3", ++cursor, 6, g);
            y2 = drawIconItem(10, y2, w, rooms[14], rooms[14] + ">-3", ++cursor, 6, g);
        }

        ++cursor;
        savedRoomsToggleIndex = cursor;
        y2 = drawExpandableItem(5, y2, w, "Saved Chat Rooms", cursor, savedRoomsExpanded, g);
        if (savedRoomsExpanded == 1) {
            y2 = drawIconItem(10, y2, w, rooms[15], rooms[15] + ">-2", ++cursor, 0, g);
            y2 = drawIconItem(10, y2, w, rooms[16], rooms[16] + ">-2", ++cursor, 0, g);
            y2 = drawIconItem(10, y2, w, rooms[17], rooms[17] + ">-2", ++cursor, 0, g);
            y2 = drawIconItem(10, y2, w, rooms[18], rooms[18] + ">-2", ++cursor, 0, g);
            y2 = drawIconItem(10, y2, w, rooms[19], rooms[19] + ">-2", ++cursor, 0, g);
        }

        /*STYLED TEXT BOX COMPONENT*/
        cursor++;
        // Room name field, which stores its text in slot 2 and uses plain style 0.
        y2 = drawTextField(10, y2, w, "Enter chat room name:", cursor, 2, 0, g);

        cursor++;
        y2 = drawRadioItem(10, y2, "Join", cursor, joinSelected, g);
        joinIndex = cursor;

        cursor++;
        y2 = drawRadioItem(10, y2, "Create", cursor, createSelected, g);
        createIndex = cursor;

        cursor++;
        y2 = drawRadioItem(10, y2, "Search", cursor, searchSelected, g);
        searchIndex = cursor;

        cursor++;
        y2 = drawButton(g, 10, y2, "Ok", "btnRoomOk>" + 2, cursor);

        // The Ok button is the last row, so its number bounds DOWN.
        itemCount = cursor;

        // The header and tabs are drawn after the rows so that rows scrolled upward pass under
        // them.
        g.setColor(0xff8080);
        g.drawLine(0, 20, w, 20);
        g.drawLine(0, 21, w, 21);
        int tabWidth = w / 3 - 3;
        drawTabs(g, w);
        g.setColor(0xff8080);
        g.fillRect(tabWidth + 8, 0, tabWidth - 4, 20);
        g.drawImage(menuIcons[5], tabWidth + 8 + 5, 3, Graphics.TOP | Graphics.LEFT);
        drawSideShadow(tabWidth + 8, 0, 20, 2, 0x6e, g);
        drawSideShadow(2 * tabWidth + 8 - 4, 0, 20, 1, 0x5a, g);
        drawTitle(w, "ROOMS", g);
        if (errorFlag == 0) {
            leftKeyLabel  = "menu";
            rightKeyLabel = "Options";
        }
        drawSoftKeys(g, w, h);
    }

    private void drawHome(Graphics g, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        // Sections come from homeSections on each paint, so a change there shows at the next
        // repaint.
        String[] sections = ChatRoomManager.splitString(homeSections, ';');
        int cursor;
        cursor = 0;
        sectionIndex = 0;
        // The first header shows the username from slot 0 and is always row 0; its items are the
        // two fixed account rows.
        int y = drawExpandableItem(5, scrollPositions[screen], w, textValues[0], cursor, sectionExpanded[sectionIndex], g);
        sectionRows[sectionIndex] = cursor;
        if (sectionExpanded[sectionIndex] == 1) {
            y = drawIconItem(10, y, w, "My Profile", "cMyProfile>" + 1, ++cursor, 10, g);
            y = drawIconItem(10, y, w, "My account", "cMyAccount>" + 1, ++cursor, 11, g);
        }

        sectionIndex++;
        y = drawExpandableItem(5, y, w, "Extras", ++cursor, sectionExpanded[sectionIndex], g);
        sectionRows[sectionIndex] = cursor;
        if (sectionExpanded[sectionIndex] == 1) {
            y = drawIconItem(10, y, w, "Emails", "cEmails>" + 1, ++cursor, 9, g);
            y = drawIconItem(10, y, w, "Voice Messages", "cVoiceMessages>" + 1, ++cursor, 8, g);
            y = drawIconItem(10, y, w, "Offline Messages", "cOfflineMessages>" + 1, ++cursor, 7, g);
        }
        // A "code" token draws a header titled by the next token and skips that token. Any other
        // token is an item under the latest header, with its own text plus ">-1" as action.
        // Example: "code;Friends;ann;bob" gives header Friends followed by rows ann and bob. A
        // "code" token must not be last, since its title is read from the next index.
        for (int si = 0; si < sections.length; si++) {
            if (sections[si].compareTo("code") == 0) {
                sectionIndex++;
                y = drawExpandableItem(5, y, w, sections[si + 1], ++cursor, sectionExpanded[sectionIndex], g);
                sectionRows[sectionIndex] = cursor;
                si++;
            } else {
                navItemCount++;
                // A collapsed section draws no items and its rows take no numbers, so later rows
                // renumber.
                if (sectionExpanded[sectionIndex] == 1) {
                    y = drawIconItem(10, y, w, sections[si], sections[si] + ">" + "-1", ++cursor, 1, g);
                }
            }
        }
        itemCount = cursor;
        // Five entries stacked upward from the soft-key bar, as on the chat screen.
        if (subMenuOpen == 1) {
            drawDimOverlay(w, h, g);
            drawMenuEntry(g, "Nothing", "mnuNothing>1", 3,
                    drawMenuEntry(g, "Voice Msg", "mnuVoiceMsg>1", 3,
                    drawMenuEntry(g, "Send Sms", "mnuSendSms>1", 3,
                    drawMenuEntry(g, "Settings", "mnuSettings>1", 3,
                    drawMenuEntry(g, "Exit", "mnuExit>1", 3, h - 16, w, 4), w, 3), w, 2), w, 1), w, 0);
        }
        g.setColor(0xff8080);
        g.drawLine(0, 20, w, 20);
        g.drawLine(0, 21, w, 21);
        int tabWidth = w / 3 - 3;
        drawTabs(g, w);
        g.setColor(0xff8080);
        g.fillRect(10, 0, tabWidth - 4, 20);
        g.drawImage(menuIcons[12], 16, 3, Graphics.TOP | Graphics.LEFT);
        drawSideShadow(10, 0, 20, 2, 0x6e, g);
        drawSideShadow(8 + tabWidth - 2, 0, 20, 1, 0x5a, g);
        drawTitle(w, "HOME", g);
        // Labels switch between Options and Back with the submenu state.
        if (errorFlag == 0) {
            if (subMenuOpen == 1) {
                leftKeyLabel  = "Menu";
                rightKeyLabel = "Back";
            } else {
                leftKeyLabel  = "Menu";
                rightKeyLabel = "Options";
            }
        }
        drawSoftKeys(g, w, h);
    }

    /**
     * Draws a 16-pixel text row. It takes part in focus only through the index it is given;
     * drawMarkupPage passes the current cursor without incrementing it, so a label shares the
     * number of the row before it.
     */
    private int drawLabel(int x, int y, String s, int index, Graphics g) {
        g.setFont(menuFont);
        g.setColor(0xff4040);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        if (focusIndexes[screen] == index) {
            focusTops[screen]    = y;
            focusBottoms[screen] = y + 16;
            clampScroll(focusTops[screen], focusBottoms[screen]);
        }
        return y + 16;
    }

    private int drawIconItem(int x, int y, int w, String text, String action,
            int index, int iconSlot, Graphics g) {
        // A row outside the screen is not drawn but still advances y by 18, so later rows keep
        // their places. A focused row skipped this way neither sets actionTarget nor adjusts the
        // scroll.
        if (y > getHeight() | y < 0) {
            return y + 18;
        }
        g.setFont(menuFont);
        g.setColor(0xffe6e6);
        g.fillRect(x + 20, y, w - x - 28, 16);
        // The focused row turns bold on the dark band and stores its action for the select keys;
        // its text is clipped to w - x - 34 pixels.
        if (focusIndexes[screen] == index) {
            actionTarget = action;
            Font boldFont = Font.getFont(fontFaces[0], Font.STYLE_BOLD, fontSizes[0]);
            g.setFont(boldFont);
            focusTops[screen]    = y;
            focusBottoms[screen] = y + 18;
            clampScroll(focusTops[screen], focusBottoms[screen]);
            g.setColor(0xff8080);
            g.fillRect(x + 20, y, w - x - 28, 16);
            g.setColor(0xffffff);
            drawTruncatedText(x + 27, y + 15, w - x - 34, text, boldFont, g);
        } else {
            g.setColor(0x000000);
            drawTruncatedText(x + 27, y + 15, w - x - 34, text, menuFont, g);
        }

        g.setColor(0xffc6c6);
        g.drawRect(x, y, w - 8 - x, 16);
        // The row's icon is the menuIcons slot chosen by the caller.
        rowIcon = menuIcons[iconSlot];
        g.drawImage(rowIcon, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
        return y + 18;
    }

    private int drawExpandableItem(int x, int y, int w, String header,
            int index, int expanded, Graphics g) {
        // Same off-screen rule as drawIconItem, with a 22-pixel step.
        if (y > getHeight() | y < 0) {
            return y + 22;
        }
        Font baseFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
        g.setFont(baseFont);
        g.setColor(0xffbfbf);
        g.drawRect(x, y, w - 8 - x, 20);
        g.fillRect(x + 20, y + 1, w - x - 29, 18);
        if (focusIndexes[screen] == index) {
            // Every header shares the action "gGroup"; the section toggle itself is done by
            // handleSelect, which compares focus with the recorded header rows.
            actionTarget = "gGroup";
            Font boldFont = Font.getFont(fontFaces[0], Font.STYLE_BOLD, fontSizes[0]);
            g.setFont(boldFont);
            focusTops[screen]    = y;
            focusBottoms[screen] = y + 22;
            clampScroll(focusTops[screen], focusBottoms[screen]);
            g.setColor(0xff8080);
            g.fillRect(x + 20, y + 1, w - x - 29, 18);
            g.drawRect(x, y, w - x - 8, 20);
            g.setColor(0xffffff);
            drawTruncatedText(x + 27, y + 16, w - x - 36, header, boldFont, g);
        } else {
            g.setColor(0x000000);
            drawTruncatedText(x + 25, y + 16, w - x - 36, header, baseFont, g);
        }

        g.drawImage(bulletImage, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);

        // expand/collapse glyph
        g.setColor(0xffffff);
        // Expanded shows a two-pixel minus sign; collapsed adds a vertical bar to make a plus.
        if (expanded == 1) {
            g.drawLine(w - 23, y + 9, w - 14, y + 9);
            g.drawLine(w - 23, y + 10, w - 14, y + 10);
        } else {
            g.drawLine(w - 23, y + 9, w - 14, y + 9);
            g.drawLine(w - 23, y + 10, w - 14, y + 10);
            g.drawLine(w - 18, y + 5, w - 18, y + 14);
            g.drawLine(w - 19, y + 5, w - 19, y + 14);
        }
        return y + 22;
    }

    private static void drawDimOverlay(int w, int h, Graphics g) {
        // Fills a full-screen ARGB buffer with a red tint at alpha 0x20 (about 12 percent) and
        // blends it with drawRGB; h-15 rows leave the soft-key bar unshaded. The buffer holds w*h
        // ints, for example 36608 for 176x208, and is allocated on every paint.
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0x20FF0000;
        }
        g.drawRGB(rgb, 0, w, 0, 0, w, h - 15, true);
    }

    /**
     * Draws a half-width, 17-pixel entry that ends at y and returns y-17, so each outer caller
     * stacks above. With h 208 the entries cover 175-192 up to 107-124 for depth 0. The entry
     * whose depth equals menuCursor is highlighted and stores its action.
     */
    private int drawMenuEntry(Graphics g, String text, String action, int x, int y,
            int w, int depth) {
        Font paintFont;
        if (menuCursor != depth) {
            paintFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
            g.setColor(0xffffff);
            g.fillRect(x, y - 17, w / 2, 17);
            g.setColor(0xff8080);
            g.drawLine(x, y, w / 2, y);
            g.setColor(0x000000);
        } else {
            actionTarget = action;
            paintFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
            g.setColor(0xff8080);
            g.fillRect(x, y - 17, w / 2, 17);
            g.setColor(0xffffff);
        }
        g.setFont(paintFont);
        g.drawString(text, x + 5, y - 3, Graphics.BOTTOM | Graphics.LEFT);
        return y - 17;
    }

    /**
     * Draws a 23-pixel radio row; the focused radio sets actionTarget to "myradio>" plus the
     * screen number.
     */
    private int drawRadioItem(int x, int y, String text, int index,
            int selected, Graphics g) {
        menuFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
        g.setFont(menuFont);
        g.setColor(0x000000);
        g.drawString(text, x + 23, y, Graphics.LEFT | Graphics.TOP);
        if (selected == 1) {
            g.drawImage(optionOnIcon, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(optionOffIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }

        if (focusIndexes[screen] == index) {
            actionTarget = "myradio>" + screen;
            focusTops[screen]    = y;
            focusBottoms[screen] = y + 23;
            clampScroll(focusTops[screen], focusBottoms[screen]);
            g.setColor(0xff8040);
            g.drawRect(x - 2, y - 2, 18, 18);
            g.drawRect(x - 3, y - 3, 20, 20);
        }
        return y + 23;
    }

    /**
     * Same layout as drawRadioItem; the login screen toggles its two checkboxes by focus index 2
     * and 3 rather than by this action string.
     */
    private int drawCheckItem(int x, int y, String text, int index,
            int checked, Graphics g) {
        menuFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
        g.setFont(menuFont);
        g.setColor(0x000000);
        g.drawString(text, x + 23, y, Graphics.LEFT | Graphics.TOP);
        if (checked == 1) {
            g.drawImage(toggleOnIcon, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(toggleOffIcon, x, y, Graphics.LEFT | Graphics.TOP);
        }

        if (focusIndexes[screen] == index) {
            actionTarget = "mycheck";
            focusTops[screen]    = y;
            focusBottoms[screen] = y + 23;
            clampScroll(focusTops[screen], focusBottoms[screen]);
            g.setColor(0xff8040);
            g.drawRect(x - 2, y - 2, 18, 18);
            g.drawRect(x - 3, y - 3, 20, 20);
        }
        return y + 23;
    }

    /**
     * The button is 12 pixels wider and 6 taller than its text, while the row always advances by
     * 28 pixels whatever the font height.
     */
    private int drawButton(Graphics g, int x, int y, String text, String action,
            int index) {
        menuFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
        g.setFont(menuFont);
        g.setColor(0xc8c8c8);
        g.fillRect(x, y, menuFont.stringWidth(text) + 12, menuFont.getHeight() + 6);
        g.setColor(0xdcdcdc);
        g.fillRect(x + 2, y + 3, menuFont.stringWidth(text) + 8, menuFont.getHeight());
        g.setColor(0xe6e6e6);
        g.fillRect(x + 2, y + 7, menuFont.stringWidth(text) + 8, menuFont.getHeight() - 10);

        if (focusIndexes[screen] == index) {
            actionTarget = action;

            focusTops[screen]    = y;
            focusBottoms[screen] = y + 28;
            clampScroll(focusTops[screen], focusBottoms[screen]);
            g.setColor(0xff8040);
            g.drawRect(x - 2, y - 2, menuFont.stringWidth(text) + 15, menuFont.getHeight() + 9);
            g.drawRect(x - 3, y - 3, menuFont.stringWidth(text) + 17, menuFont.getHeight() + 11);
        }

        g.setColor(0x000000);
        g.drawString(text, x + 6, y + 3, Graphics.LEFT | Graphics.TOP);
        return y + 28;
    }

    /**
     * Builds a fresh TextBox of up to 420 characters from the slot's committed text on each paint,
     * so editing always starts from textValues. Only styles 0 and 1 create a box.
     */
    private int drawTextField(int x, int y, int w, String prompt, int index,
            int valueSlot, int style, Graphics g) {
        String displayText = "";

        okCommands[valueSlot]   = new Command("Ok", Command.OK, 0);
        backCommands[valueSlot] = new Command("Back", Command.BACK, 0);

        if (style == 0) {
            textBoxes[valueSlot] = new TextBox(prompt, textValues[valueSlot], 420, TextField.ANY);
            displayText = textValues[valueSlot];
        } else if (style == 1) {
            // TextField.PASSWORD makes the box mask its input. The field on the canvas
            // shows one asterisk per character.
            textBoxes[valueSlot] = new TextBox(prompt, textValues[valueSlot], 420, TextField.PASSWORD);
            for (int j = 0; j < textValues[valueSlot].length(); j++) {
                displayText = displayText + "*";
            }
        }

        textBoxes[valueSlot].addCommand(okCommands[valueSlot]);
        textBoxes[valueSlot].addCommand(backCommands[valueSlot]);

        menuFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
        g.setFont(menuFont);
        g.setColor(0x000000);
        // The prompt sits on a baseline at y+14, and the field band covers y+17 to y+33 with its
        // shadow one pixel lower.
        drawTruncatedText(x, y + 14, (w - 2 * x) + 1, prompt, menuFont, g);
        g.setColor(0xff8080);
        g.fillRect(x + 1, y + 18, (w - 2 * x) + 1, 16);
        g.setColor(0xffc6c6);
        g.fillRect(x, y + 17, (w - 2 * x) + 1, 16);
        g.setColor(0x000000);
        drawTruncatedText(x + 5, y + 31, (w - 2 * x) - 2, displayText, menuFont, g);

        // The focused field sets actionTarget to "textbox" and activeTextIndex to its slot, which
        // handleSelect uses to open the box on the next select.
        if (focusIndexes[screen] == index) {
            actionTarget    = "textbox";
            activeTextIndex = valueSlot;
            g.setColor(0xff8040);
            g.drawRect(x - 2, y + 15, w - 2 * (x - 2), 19);
            g.drawRect(x - 3, y + 14, w - 2 * (x - 3), 21);
            focusTops[screen]    = y;
            focusBottoms[screen] = y + 42;
            clampScroll(focusTops[screen], focusBottoms[screen]);
        }
        return y + 42;
    }

    /**
     * The right half of the bar is darker and joined to the lighter left half by a filled circle;
     * the labels come from the static label fields at each call.
     */
    private static void drawSoftKeys(Graphics g, int w, int h) {
        String right = rightKeyLabel;
        String left  = leftKeyLabel;

        g.setFont(menuFont);
        g.setColor(0xff8080);
        g.drawRect(0, 0, w - 1, h);
        g.drawRect(1, 1, w - 3, h - 1);

        g.setColor(0xffbfbf);
        g.fillRect(0, h - 15, w / 2 + 10, 15);
        g.setColor(0xff8080);
        g.fillRect(w / 2, h - 15, w, 15);
        g.fillArc(w / 2 - 10, h - 15, 15, 15, 0, 360);

        g.setColor(0x000000);
        g.drawString(left, 5, h - 15, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString(right, w - 5, h - 15, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Runs during paint for the focused row. A bottom below h-15 shifts the screen up by the
     * overshoot, for example h 208 and bottom 200 gives a shift of 7. A top above the floor shifts
     * it down. The current paint keeps the old layout and the requested repaint uses the new one.
     */
    private void clampScroll(int top, int bottom) {
        if (bottom > getHeight() - 15) {
            scrollPositions[screen] = scrollPositions[screen] - (bottom - getHeight() + 15);
            repaint();
        }
        int floor = 42;
        // These three screens have only the 20-pixel header and no title bar.
        if (screen == 0 | screen == 4 | screen == 6) {
            floor = 25;                 // login / markup / signup
        }
        if (top < floor) {
            scrollPositions[screen] = scrollPositions[screen] + (floor - top);
            repaint();
        }
    }

    private void drawLogin(Graphics g, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        // The logo is drawn first so the form rows paint over it.
        g.drawImage(logoImage, w / 2, h / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
        int cursor = 0;

        /*STYLED TEXT BOX COMPONENT*/
        int y = drawTextField(10, scrollPositions[screen], w, "Username :", cursor, 0, 0, g);
        cursor++;
        y = drawTextField(10, y, w, "Password:", cursor, 1, 1, g);
        cursor++;
        y = drawCheckItem(10, y, "Remember password", cursor, rememberPassword, g);
        cursor++;
        y = drawCheckItem(10, y, "Sign in as invisible", cursor, invisibleMode, g);
        cursor++;
        y = drawButton(g, 10, y + 5, "Sign in", "btnSignIn>" + 0, cursor);
        cursor++;
        y = drawButton(g, 10, y, "Sign up", "btnSignUp>" + 0, cursor);
        cursor++;
        y = drawButton(g, 10, y, "Settings", "btnSettings>" + 0, cursor);
        itemCount = cursor;

        g.setColor(0xff8080);
        g.fillRect(0, 0, w / 2, 20);
        g.setColor(0xffbfbf);
        g.fillRect(w / 2, 0, w / 2, 20);
        g.setColor(0xff8080);
        g.fillArc(w / 2 - 10, 0, 20, 20, 0, 360);
        if (errorFlag == 0) {
            leftKeyLabel  = "Select";
            rightKeyLabel = "Exit";
        }
        drawSoftKeys(g, w, h);
    }

    /**
     * Fills the 18-pixel title bar under the tabs and draws the name twice, one pixel apart, for a
     * shadow.
     */
    private static void drawTitle(int w, String screenName, Graphics g) {
        g.setColor(0xff8080);
        g.fillRect(0, 20, w, 18);
        Font titleFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[1]);
        g.setFont(titleFont);
        g.setColor(0);
        g.drawString(screenName, 4, 36, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(screenName, 5, 35, Graphics.BOTTOM | Graphics.LEFT);
    }

    // ===== create account screen =====
    private void drawCreateAccount(int w, int h, Graphics g) {
        // Rows 0 to 4 are fields in slots 3 to 7, with the password in slot 4; the Create account
        // button is row 5.
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.drawImage(logoImage, w / 2, h / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
        int cursor = 0;
        int y = drawTextField(10, scrollPositions[screen], w, "Username :", cursor, 3, 0, g);
        cursor++;
        y = drawTextField(10, y, w, "Password:", cursor, 4, 1, g);
        cursor++;
        y = drawTextField(10, y, w, "Cell Number", cursor, 5, 0, g);
        cursor++;
        y = drawTextField(10, y, w, "Email Address", cursor, 6, 0, g);
        cursor++;
        y = drawTextField(10, y, w, "Code", cursor, 7, 0, g);
        cursor++;
        y = drawButton(g, 10, y + 5, "Create account", "btnCreateAccount>" + 6, cursor);
        itemCount = cursor;

        g.setColor(0xff8080);
        g.fillRect(0, 0, w / 2, 20);
        g.setColor(0xffbfbf);
        g.fillRect(w / 2, 0, w / 2, 20);
        g.setColor(0xff8080);
        g.fillArc(w / 2 - 10, 0, 20, 20, 0, 360);
        if (errorFlag == 0) {
            leftKeyLabel  = "";
            rightKeyLabel = "Back";
        }
        drawSoftKeys(g, w, h);
    }

    // ===== top-level keypad input dispatcher =====
    public final void keyPressed(int keyCode) {
        // Key codes -7 and -6 are checked first and return early; other keys are mapped to game
        // actions. Their handling matches the right and left soft-key labels drawn on each screen.
        final int gameAction = getGameAction(keyCode);

        // The first press of either soft key only closes an open dialog. This key does nothing on
        // screens 2 and 3.
        if (keyCode == -7) {            // back key
            if (errorFlag == 1) {
                errorFlag = 0;
                repaint();
            } else if (screen == 0) {
                midlet.exitMIDlet();
            } else if (screen == 1) {
                // The command for the focused row runs with menuState 0, and an open submenu is
                // closed afterwards.
                menuState = 0;
                CommandHandler.handleCommand(actionTarget);
                menuState = -1;
                if (subMenuOpen == 1) {
                    subMenuOpen = 0;
                    menuCursor  = 0;
                }
                repaint();
            } else if (screen == 4) {
                screen = returnScreen;          // back from markup page
                repaint();
            } else if (screen == 5) {           // chat
                if (subMenuOpen == 0) {
                    // Shows the chat entry box and makes this canvas its listener, so Send and
                    // Back arrive in commandAction.
                    max99.curr = chatInput;
                    max99.dsp.setCurrent(chatInput);
                    chatInput.setCommandListener(this);
                } else if (subMenuOpen == 1) {
                    subMenuOpen = 0;
                    menuCursor  = 0;
                    repaint();
                }
            } else if (screen == 6) {
                screen = 0;
                repaint();
            }
            return;
        } else if (keyCode == -6) {     // menu/select key
            if (errorFlag == 1) {
                errorFlag = 0;
                repaint();
            } else if (screen == 0) {
                handleSelect();
            } else if (screen == 1) {
                if (subMenuOpen == 0) {
                    subMenuOpen = 1;
                } else {
                    subMenuOpen = 0;
                    CommandHandler.handleCommand(actionTarget);
                    menuCursor = 0;
                }
                repaint();
            } else if (screen == 4) {
                CommandHandler.handleCommand(actionTarget);
                screen = returnScreen;
                repaint();
            } else if (screen == 5) {
                if (subMenuOpen == 0) {
                    subMenuOpen = 1;
                } else {
                    subMenuOpen = 0;
                    CommandHandler.handleCommand(actionTarget);
                    menuCursor = 0;
                }
                repaint();
            }
            return;
        } else {
            switch (gameAction) {

            // Focus never drops below 0. While a submenu is open, UP moves menuCursor instead.
            case Canvas.UP:
                if (screen == 0) {
                    if (focusIndexes[screen] > 0) {
                        focusIndexes[screen]--;
                        repaint();
                    }
                } else if (screen == 1) {
                    if (subMenuOpen == 0) {
                        if (focusIndexes[screen] > 0) {
                            focusIndexes[screen]--;
                        }
                    } else if (menuCursor > 0) {
                        menuCursor--;
                    }
                    repaint();
                } else if (screen == 2) {
                    if (focusIndexes[screen] > 0) {
                        focusIndexes[screen]--;
                        repaint();
                    }
                } else if (screen == 4) {
                    if (focusIndexes[screen] > 0) {
                        focusIndexes[screen]--;
                        repaint();
                    }
                } else if (screen == 5) {
                    if (subMenuOpen == 0) {
                        // Scrolls two lines toward older messages, only while the first line still
                        // sits above y 40.
                        if (paneTops[selectedIndex] + scrollOffsets[selectedIndex] < 40) {
                            scrollOffsets[selectedIndex] = scrollOffsets[selectedIndex] + 2 * menuFont.getHeight();
                        }
                    } else if (menuCursor > 0) {
                        menuCursor--;
                    }
                    repaint();
                } else if (screen == 6) {
                    if (focusIndexes[screen] > 0) {
                        focusIndexes[screen]--;
                        repaint();
                    }
                }
                break;

            // Screens 2 and 3 step back one tab; login, home, markup and sign-up stay. In chat,
            // with rooms A, B, C, index 2 and the right tab active: LEFT gives index 1 with the
            // left tab active, then index 0, then screen 3.
            case Canvas.LEFT:   // previous tab / previous chat room
                subMenuOpen = 0;
                menuCursor  = 0;
                if (screen > 1 & screen < 4) {
                    screen--;
                }
                if (screen == 5) {
                    if (scrollDirection == 1) {
                        scrollDirection = 0;
                    } else if (selectedIndex == 0) {
                        screen = 3;              // go to dynamic screen
                    }
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                }
                repaint();
                break;

            // Screens 1 to 3 step forward; going past 3 opens the chat if any room exists,
            // otherwise it stays on screen 3. In chat, each RIGHT moves to the next room and puts
            // the current room in the right tab.
            case Canvas.RIGHT:  // next tab / next chat room
                subMenuOpen = 0;
                menuCursor  = 0;
                if (screen < 4 & screen > 0) {
                    screen++;
                    if (screen == 4) {
                        if (roomNames.size() > 0) {
                            screen = 5;          // open chat screen
                        } else {
                            screen = 3;          // dynamic screen
                        }
                    }
                } else if (screen == 5 & selectedIndex < roomNames.size() - 1) {
                    selectedIndex++;
                    if (scrollDirection == 0) {
                        scrollDirection = 1;
                    }
                }
                repaint();
                break;

            case Canvas.DOWN:
                if (screen == 0) {
                    // Focus stops at itemCount, the number of the last row drawn in the latest
                    // paint.
                    if (focusIndexes[screen] < itemCount) {
                        focusIndexes[screen]++;
                        repaint();
                    }
                } else if (screen == 1) {
                    if (subMenuOpen == 0) {
                        if (focusIndexes[screen] < itemCount) {
                            focusIndexes[screen]++;
                        }
                    } else if (menuCursor < 4) {
                        menuCursor++;
                    }
                    repaint();
                } else if (screen == 2) {
                    if (focusIndexes[screen] < itemCount) {
                        focusIndexes[screen]++;
                        repaint();
                    }
                } else if (screen == 4) {
                    if (focusIndexes[screen] < itemCount) {
                        focusIndexes[screen]++;
                        repaint();
                    }
                } else if (screen == 5) {
                    if (subMenuOpen == 0) {
                        // Steps back toward the newest messages; the test keeps the offset at 0 or
                        // above.
                        if (scrollOffsets[selectedIndex] >= 2 * menuFont.getHeight()) {
                            scrollOffsets[selectedIndex] = scrollOffsets[selectedIndex] - 2 * menuFont.getHeight();
                        }
                    } else if (menuCursor < 4) {
                        menuCursor++;
                    }
                    repaint();
                } else if (screen == 6) {
                    if (focusIndexes[screen] < itemCount) {
                        focusIndexes[screen]++;
                        repaint();
                    }
                }
                break;

            case Canvas.FIRE:
                // select / edit current focused item
                handleSelect();
                break;
            }
        }
    }

    /**
     * Acts on the focused row using actionTarget and the row numbers stored by the last paint. A
     * text-field row opens that field's TextBox instead of doing anything else.
     */
    private void handleSelect() {
        // text-box row?
        for (int i = 0; i < maxFields; i++) {
            if (activeTextIndex == i & actionTarget.compareTo("textbox") == 0) {
                max99.curr = textBoxes[i];
                max99.dsp.setCurrent(textBoxes[i]);
                textBoxes[i].setCommandListener(this);
                return;
            }
        }
        if (screen == 0) {
            // Rows 2 and 3 on login are the checkboxes and are toggled locally; every other row
            // passes its action to CommandHandler.
            if (focusIndexes[screen] == 2) {
                if (rememberPassword == 0) {
                    rememberPassword = 1;
                } else {
                    rememberPassword = 0;
                }
                repaint();
                return;
            } else if (focusIndexes[screen] == 3) {
                if (invisibleMode == 0) {
                    invisibleMode = 1;
                } else {
                    invisibleMode = 0;
                }
                repaint();
                return;
            } else {
                CommandHandler.handleCommand(actionTarget);
                repaint();
                return;
            }
        } else if (screen == 1) {

            // A focused header row flips its section, an open submenu is closed, and the action is
            // passed on in every case, including "gGroup" for headers.
            menuState = 1;
            if (subMenuOpen == 0) {
                for (int i = 0; i <= sectionIndex; i++) {
                    if (focusIndexes[screen] == sectionRows[i]) {
                        if (sectionExpanded[i] == 0) {
                            sectionExpanded[i] = 1;
                        } else {
                            sectionExpanded[i] = 0;
                        }
                    }
                }
            } else {
                if (subMenuOpen == 1) {
                    subMenuOpen = 0;
                }
            }
            CommandHandler.handleCommand(actionTarget);
            repaint();
            return;
        } else if (screen == 2) {
            // Radios and section headers are handled locally first, then actionTarget is still
            // passed on, for example "myradio>2" or "gGroup".
            if (focusIndexes[screen] == joinIndex) {
                joinSelected   = 1;
                createSelected = 0;
                searchSelected = 0;
                repaint();
            } else if (focusIndexes[screen] == createIndex) {
                joinSelected   = 0;
                createSelected = 1;
                searchSelected = 0;
                repaint();
            } else if (focusIndexes[screen] == searchIndex) {
                joinSelected   = 0;
                createSelected = 0;
                searchSelected = 1;
                repaint();
            } else if (focusIndexes[screen] == chatRoomsToggleIndex) {
                if (chatRoomsExpanded == 0) {
                    chatRoomsExpanded = 1;
                } else {
                    chatRoomsExpanded = 0;
                }
                repaint();
            } else if (focusIndexes[screen] == playRoomsToggleIndex) {
                if (playRoomsExpanded == 0) {
                    playRoomsExpanded = 1;
                } else {
                    playRoomsExpanded = 0;
                }
                repaint();
            } else if (focusIndexes[screen] == savedRoomsToggleIndex) {
                if (savedRoomsExpanded == 0) {
                    savedRoomsExpanded = 1;
                } else {
                    savedRoomsExpanded = 0;
                }
                repaint();
            }
            CommandHandler.handleCommand(actionTarget);
            repaint();
            return;
        } else if (screen == 5) {
            // Without a submenu, select opens the chat entry box; with it, the highlighted entry
            // runs. Screens 3 and 4 do nothing here apart from the text-field case.
            if (subMenuOpen == 0) {
                max99.curr = chatInput;
                max99.dsp.setCurrent(chatInput);
                chatInput.setCommandListener(this);
                return;
            } else {
                CommandHandler.handleCommand(actionTarget);
                subMenuOpen = 0;
                repaint();
            }
        } else if (screen == 6) {
            CommandHandler.handleCommand(actionTarget);
            repaint();
            return;
        }
    }

    // ===== CommandListener =====
    public final void commandAction(Command c, Displayable d) {
        // Ok stores the trimmed text and returns to the canvas; Back returns without changing
        // textValues, so the next paint rebuilds the box with the old text.
        for (int i = 0; i < maxFields; i++) {
            if (c == okCommands[i]) {

                textValues[i] = textBoxes[i].getString().trim();
                max99.curr = this;
                max99.dsp.setCurrent(this);
                return;
            } else if (c == backCommands[i]) {

                max99.curr = this;
                max99.dsp.setCurrent(this);
                return;
            }
        }
        // An empty entry is ignored and the box stays shown. Otherwise the scroll resets to the
        // newest messages and the box is cleared before sending.
        if (c == sendCommand) {
            if (chatInput.getString().compareTo("") != 0) {
                scrollOffsets[selectedIndex] = 0;
                String msg      = chatInput.getString();
                chatInput.setString("");
                String roomName = roomNames.elementAt(selectedIndex) + "";
                // Room type "r" sends through buildRoomMessage with the current room name, and any
                // other type sends through buildPrivateMessage. In both cases the message is added
                // to the room locally under the user's own name, textValues[0].
                if ((roomTypes.elementAt(selectedIndex) + "").compareTo("r") == 0) {
                    CommandHandler.connection.send(
                        MessageEncoder.buildRoomMessage(currentRoomName, msg));
                    int roomIndex = ChatRoomManager.findOrAddRoom(roomName, 1);
                    ChatRoomManager.addRoomMessage(textValues[0], msg, roomIndex);
                } else {
                    CommandHandler.connection.send(
                        MessageEncoder.buildPrivateMessage(msg, roomName));
                    int roomIndex = ChatRoomManager.findOrAddRoom(roomName, 0);
                    ChatRoomManager.addRoomMessage(textValues[0], msg, roomIndex);
                }
                // The canvas only comes back after a non-empty send.
                max99.curr = this;
                max99.dsp.setCurrent(this);
            }
        }
        // Back throws away the typed text and returns to the canvas.
        if (c == backCommand) {
            chatInput.setString("");
            max99.curr = this;
            max99.dsp.setCurrent(this);
        }
    }

    private void drawMarkupPage(String markup, int w, int h, Graphics g) {
        String[] pageSegments  = null;
        String[] zoneLabels    = null;
        String[] zoneActions   = null;
        String[] zoneSoftkeys  = null;
        // The markup needs at least five '%' fields: page name, zone types, labels, actions and
        // soft keys, the last four split on ';' and matched by index. Example:
        // "Page%contact_1;mybutton%Bob;Go%x;y%Back;Select" gives an icon row Bob with action x, a
        // button Go with action y, Select on the left and Back on the right.
        String[] parts = ChatRoomManager.splitString(markup, '%');
        String pageName   = parts[0];
        String zoneTypesF = parts[1];
        String zoneLabelsF  = parts[2];
        String zoneActionsF = parts[3];
        String zoneSoftkeysF = parts[4];
        pageSegments = ChatRoomManager.splitString(zoneTypesF, ';');
        zoneLabels   = ChatRoomManager.splitString(zoneLabelsF, ';');
        zoneActions  = ChatRoomManager.splitString(zoneActionsF, ';');
        zoneSoftkeys = ChatRoomManager.splitString(zoneSoftkeysF, ';');
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        int y = scrollPositions[screen];
        // Starts at -1 so the first focusable zone is row 0; a textOnly zone does not advance it.
        // Unknown zone types are skipped.
        int cursor = -1;
        for (int i = 0; i < pageSegments.length; i++) {
            if (pageSegments[i].compareTo("contact_1") == 0) {
                y = drawIconItem(10, y, w, zoneLabels[i], zoneActions[i], ++cursor, 13, g);
            } else if (pageSegments[i].compareTo("myTextBox") == 0) {
                // Every text-box zone uses slot 8, which is why maxFields is 9.
                y = drawTextField(10, y, w, zoneLabels[i], ++cursor, 8, 0, g);
            } else if (pageSegments[i].compareTo("mybutton") == 0) {
                y = drawButton(g, 10, y + 8, zoneLabels[i], zoneActions[i], ++cursor);
            } else if (pageSegments[i].compareTo("group_c") == 0) {
                y = drawExpandableItem(5, y, w, zoneLabels[i], ++cursor, playRoomsExpanded, g);
            } else if (pageSegments[i].compareTo("textOnly") == 0) {
                y = drawLabel(5, y, zoneLabels[i], cursor, g);
            }
        }
        // A page with no focusable zones leaves this at -1, so DOWN never moves.
        itemCount = cursor;
        g.setColor(0xff8080);
        g.fillRect(0, 0, w / 2, 20);
        g.setColor(0xffbfbf);
        g.fillRect(w / 2, 0, w / 2, 20);
        g.setColor(0xff8080);
        g.fillArc(w / 2 - 10, 0, 20, 20, 0, 360);
        Font titleFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
        g.setFont(titleFont);
        g.setColor(0xff0000);
        g.drawString(pageName, 10, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(pageName, 12, 2, Graphics.TOP | Graphics.LEFT);
        // The soft-key field needs at least two entries: entry 1 is the left label and entry 0 the
        // right one.
        leftKeyLabel  = zoneSoftkeys[1];
        rightKeyLabel = zoneSoftkeys[0];
        drawSoftKeys(g, w, h);
    }

    // slanted tab edge: dir 1 leans right, dir 2 leans left
    private static void drawSideShadow(int x, int y, int h, int dir, int c, Graphics g) {
        // Shades red with green and blue both set to c. Row i is offset by i/3, so over 20 rows
        // the edge leans 6 pixels, since 19/3 is 6.
        g.setColor(0xff, c, c);
        if (dir == 1) {
            for (int i = 0; i < h; i++) {
                g.drawLine(x, y + i, x + i / 3, y + i);
            }
        }
        if (dir == 2) {
            for (int i = 0; i < h; i++) {
                g.drawLine(x, y + i, x - i / 3, y + i);
            }
        }
    }

    /**
     * Draws a box inset 10 pixels with a title band, then wraps the body from y 45 with 15-pixel
     * margins, emoticons on and black ink. Only lines between 45 and h-30 are drawn. The soft keys
     * are redrawn last so they stay on top.
     */
    private void drawDialog(int w, int h, int showProgress, String title, String body, Graphics g) {
        Font titleFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.fillRect(10, 10, w - 20, h - 30);
        g.setColor(themeRed, themeGreen, themeBlue);
        g.drawRect(9, 9, w - 18, h - 28);
        g.drawRect(10, 10, w - 20, h - 30);
        g.setColor(themeRed, themeGreen, themeBlue);
        g.fillRect(12, 12, w - 23, 18);
        g.setColor(0xffffff);
        g.drawString(title, 15, 14, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x000000);
        g.setFont(menuFont);
        drawWrappedText(body, 0, 15, 45, w, 1, 1, 45, h - 30, g);

        if (showProgress == 1) {
            drawProgressBar(g, w, h);
        }
        drawSoftKeys(g, w, h);
    }

    private static void drawProgressBar(Graphics g, int w, int h) {
        int barWidth;
        if (progressValue < 1) {
            progressValue = 1;
        } else if (progressValue > 100) {
            progressValue = 100;
        }
        // The fill spans up to w-34 pixels; with w 176 and a value of 50 it is 50*142/100 = 71
        // pixels, and at 100 it ends one pixel inside the white track.
        barWidth = progressValue * (w - 34) / 100;
        g.setColor(0x000000);
        g.setFont(menuFont);
        g.drawString(progressText, 15, h - 60, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x000000);
        g.fillRect(15, h - 40, w - 30, 14);

        g.setColor(0xffffff);
        g.fillRect(16, h - 39, w - 32, 12);

        g.setColor(themeRed, themeGreen, themeBlue);
        g.fillRect(17, h - 38, barWidth, 10);
    }

    private void drawSmileyText(String text, int x, int y, int colorSlot, Graphics g) {
        // Two spaces are appended so charAt(i+1) is always in range, while the loop still stops
        // before the padding, so only the original characters are scanned.
        String padded = text + "  ";
        String plain  = "";
        int tx = x;

        for (int i = 0; i < padded.length() - 2; i++) {
            char c0 = padded.charAt(i);
            char c1 = padded.charAt(i + 1);

            String two   = "" + c0 + c1;

            // Pairs are matched case-insensitively and tried in this order. A match draws the
            // pending plain text, then the frame, and skips the pair's second character. Example:
            // "hi :)" draws "hi " and then frame 9.
            if (two.toLowerCase().compareTo(":$") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 0, g);
                i++;
            } else if (two.toLowerCase().compareTo(":x") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 1, g);
                i++;
            } else if (two.toLowerCase().compareTo(":v") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 2, g);
                i++;
            } else if (two.toLowerCase().compareTo(":b") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 3, g);
                i++;
            } else if (two.toLowerCase().compareTo(":(") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 4, g);
                i++;
            } else if (two.toLowerCase().compareTo(":|") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 5, g);
                i++;
            } else if (two.toLowerCase().compareTo(":k") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 6, g);
                i++;
            } else if (two.toLowerCase().compareTo(":t") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 7, g);
                i++;
            } else if (two.toLowerCase().compareTo("b)") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 8, g);
                i++;
            } else if (two.toLowerCase().compareTo(":)") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 9, g);
                i++;
            } else if (two.toLowerCase().compareTo(":>") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 10, g);
                i++;
            } else if (two.toLowerCase().compareTo(";)") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 11, g);
                i++;
            } else if (two.toLowerCase().compareTo(":p") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 12, g);
                i++;
            } else if (two.toLowerCase().compareTo(":g") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 13, g);
                i++;
            } else if (two.toLowerCase().compareTo("c(") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 14, g);
                i++;
            } else if (two.toLowerCase().compareTo(":s") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 15, g);
                i++;
            } else if (two.toLowerCase().compareTo(":@") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 16, g);
                i++;
            } else if (two.toLowerCase().compareTo(":o") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 17, g);
                i++;
            } else if (two.toLowerCase().compareTo(";b") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 18, g);
                i++;
            } else if (two.toLowerCase().compareTo(";d") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 19, g);
                i++;
            } else if (two.toLowerCase().compareTo(":)") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 20, g);
                i++;
            } else if (two.toLowerCase().compareTo("()") == 0) {
                tx = drawColoredText(plain, tx, y, colorSlot, g);
                plain = "";
                tx = drawFrameIcon(tx, y, 20, g);
                i++;
            } else {
                plain = plain + padded.charAt(i);
            }
        }
        // Draws whatever plain text remains after the last emoticon.
        drawColoredText(plain, tx, y, colorSlot, g);
    }

    // ===== text rendering / coloring / wrapping helpers =====
    private static int drawColoredText(String s, int x, int y, int colorSlot, Graphics g) {
        g.setFont(menuFont);
        if (colorSlot == 0) {
            g.setColor(0xffc6c6);
        } else if (colorSlot == 1) {
            g.setColor(0x000000);           // body ink
        } else if (colorSlot == 2) {
            g.setColor(0xff0000);
        } else if (colorSlot == 3) {
            g.setColor(0x00aa00);           // own message accent
        } else if (colorSlot == 4) {
            g.setColor(0x0000ff);
        } else if (colorSlot == 5) {
            g.setColor(0xff5a5a);
        } else if (colorSlot == 6) {
            g.setColor(0xff8040);
        } else if (colorSlot == 7) {
            g.setColor(0x4080ff);
        } else if (colorSlot == 8) {
            g.setColor(0x8040ff);
        }
        g.drawString(s, x, y, Graphics.BOTTOM | Graphics.LEFT);
        return x + menuFont.stringWidth(s) + 1;
    }

    /**
     * Gives the same advance as drawColoredText without drawing, so the measuring pass places
     * message bodies where the drawing pass will.
     */
    private static int advanceX(String s, int x) {
        return x + menuFont.stringWidth(s) + 1;
    }

    private static void drawTruncatedText(int x, int y, int maxWidth, String s, Font f, Graphics g) {
        g.setFont(f);
        String clipped = "";
        // Characters are added while the width is still below maxWidth, so the result may run one
        // character past it.
        for (int i = 0; i < s.length(); i++) {
            if (f.stringWidth(clipped) < maxWidth) {
                clipped = clipped + s.charAt(i);
            }
        }
        // When the clipped text comes within 10 pixels of the limit, its last two characters
        // become "..". For example, with a limit of 60 a 45-pixel text stays whole, while a
        // 52-pixel one is shortened.
        if (f.stringWidth(clipped) >= maxWidth - 10) {
            String trimmed = clipped.substring(0, clipped.length() - 2);
            clipped = trimmed + "..";
        }
        g.drawString(clipped, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Word-wraps s and draws the visible lines at padX, starting at y;
     * the first line is indented by x.
     *
     * @return the y coordinate of the line directly below the drawn text
     */
    private int drawWrappedText(String s, int x, int padX, int y, int w,
            int smileyFlag, int colorSlot, int minY, int maxY, Graphics g) {
        // Each line may hold w - 2*padX - 3 pixels, less the indent on the first line; in
        // drawDialog with w 176 that is 143. Lines outside minY..maxY advance y but are not drawn,
        // which lets chat lines scroll off. An empty string still returns y plus one line height.
        String line = "";
        g.setFont(menuFont);
        int baseY      = y;
        int firstLineX = 0;

        for (int i = 0; i < s.length(); i++) {
            // y only changes when a line breaks, so comparing it with baseY tells whether this is
            // still the first line.
            if (y == baseY) {
                firstLineX = x;          // indent only the first wrapped line
            } else if (y != baseY) {
                firstLineX = 0;
            }
            if (menuFont.stringWidth(line) < w - 2 * padX - 3 - firstLineX) {
                // still room: append character
                line = line + s.charAt(i);
                // The final character ends the text, so the last partial line is drawn here rather
                // than waiting for an overflow.
                if (i == s.length() - 1) {
                    String draw = line;
                    boolean isVisible = (y >= minY) & (y <= maxY);
                    if (isVisible == true) {
                        if (smileyFlag == 1) {
                            drawSmileyText(draw, padX + firstLineX, y, colorSlot, g);
                        } else {
                            drawColoredText(draw, padX + firstLineX, y, colorSlot, g);
                        }
                    }
                }
            } else {
                // line full: break at last space / delimiter
                i--;
                // i was stepped back, so the character that did not fit is taken again on the next
                // line. The break goes at the last space. With no space it goes at the last , ; /
                // or . character after the first, and with none of those it falls two characters
                // from the end (a break at the first character would leave the line as it is).
                int breakAt = 0;
                for (int j = 0; j < line.length(); j++) {
                    if (line.charAt(line.length() - 1 - j) == ' ') {
                        breakAt = line.length() - 1 - j;
                        break;
                    } else if (j == line.length() - 1) {
                        for (int k = 0; k < line.length(); k++) {
                            if (k < line.length() - 1 & (line.charAt(line.length() - 1 - k) == ','
                                    | line.charAt(line.length() - 1 - k) == ';'
                                    | line.charAt(line.length() - 1 - k) == '/'
                                    | line.charAt(line.length() - 1 - k) == '.')) {
                                breakAt = line.length() - 1 - k;
                                break;
                            } else if (k == line.length() - 1) {
                                breakAt = line.length() - 2;
                            }
                        }
                    }
                }
                // The break character starts the remainder and is trimmed away when it is a space.
                // Example: "hello wor" breaking at index 5 keeps "hello" and carries "wor", then
                // the character that did not fit is re-read.
                String remainder = line.substring(breakAt);
                String kept      = line.substring(0, breakAt);
                boolean isVisible = (y >= minY) & (y <= maxY);
                if (isVisible == true) {
                    if (smileyFlag == 1) {
                        drawSmileyText(kept, padX + firstLineX, y, colorSlot, g);
                    } else {
                        drawColoredText(kept, padX + firstLineX, y, colorSlot, g);
                    }
                }
                line = remainder.trim();
                y    = y + menuFont.getHeight();
            }
        }
        y = y + menuFont.getHeight();
        return y;
    }

    /**
     * Identical wrap walk to drawWrappedText but measures only (used to
     * pre-compute the total pane height for a message panel).
     */
    private static int measureWrappedHeight(String s, int x, int padX, int y,
            int w, Graphics g) {
        // Must follow exactly the same wrap rules as drawWrappedText so the measured pane height
        // matches the drawn one; it sets menuFont on g for measuring.
        String line = "";
        g.setFont(menuFont);
        int baseY      = y;
        int firstLineX = 0;

        for (int i = 0; i < s.length(); i++) {
            if (y == baseY) {
                firstLineX = x;
            } else if (y != baseY) {
                firstLineX = 0;
            }
            if (menuFont.stringWidth(line) < w - 2 * padX - 3 - firstLineX) {
                line = line + s.charAt(i);
            } else {
                i--;
                int breakAt = 0;
                for (int j = 0; j < line.length(); j++) {
                    if (line.charAt(line.length() - 1 - j) == ' ') {
                        breakAt = line.length() - 1 - j;
                        break;
                    } else if (j == line.length() - 1) {
                        for (int k = 0; k < line.length(); k++) {
                            if (k < line.length() - 1 & (line.charAt(line.length() - 1 - k) == ','
                                    | line.charAt(line.length() - 1 - k) == ';'
                                    | line.charAt(line.length() - 1 - k) == '/'
                                    | line.charAt(line.length() - 1 - k) == '.')) {
                                breakAt = line.length() - 1 - k;
                                break;
                            } else if (k == line.length() - 1) {
                                breakAt = line.length() - 2;
                            }
                        }
                    }
                }
                String remainder = line.substring(breakAt);
                line = remainder.trim();
                y    = y + menuFont.getHeight();
            }
        }
        y = y + menuFont.getHeight();
        return y;
    }

    // emoticon frame icons

    private int drawFrameIcon(int x, int y, int index, Graphics g) {
        // Anchored at the bottom like the text, so icons share its baseline; the 14-pixel frame
        // plus a 2-pixel gap gives the 16-pixel step.
        g.drawImage(iconFrames[index], x, y, Graphics.BOTTOM | Graphics.LEFT);
        x = x + 16;
        return x;
    }

    // ===== chat message list =====

    private void drawMessages(Vector names, Vector bodies, int padX, int colorSlot,
             int smileyFlag, int w, int h, Graphics g) {
        int totalHeight = 0;

        // The first pass measures every message from the stored pane top to find where the content
        // ends.
        int paneTop = paneTops[selectedIndex];
        // first pass: measure total content height
        for (int i = 0; i < names.size(); i++) {
            String tag = names.elementAt(i) + " :";
            int bodyX = advanceX(tag, 5);
            paneTop = measureWrappedHeight("" + bodies.elementAt(i), bodyX, 5, paneTop, w, g);
        }
        // Content ending below h-15 pulls the pane top up by end - h + 3. For example, h 208, top
        // 40 and end 250 give a top of -5, and the next paint ends at 205 and shifts by 0.
        if (paneTop > h - 15) {
            paneTops[selectedIndex] = paneTops[selectedIndex] - (paneTop - h + 3);
        }

        // The user's scroll is added only for drawing, so scrolling never changes the stored pane
        // top.
        int baseY = paneTops[selectedIndex] + scrollOffsets[selectedIndex];
        // second pass: render every message with role-based coloring
        for (int i = 0; i < names.size(); i++) {
            int senderColor;
            // Colour rules are tried in order: a sender named like the room uses slot 5,
            // "sampleuser" slot 6, the user's own name slot 3 and anyone else slot 4. The
            // room-name test wins when names coincide.
            if (("" + names.elementAt(i)).compareTo("" + roomNames.elementAt(selectedIndex)) == 0) {
                senderColor = 5;   // active room peer
            } else if (("" + names.elementAt(i)).compareTo("sampleuser") == 0) {
                senderColor = 6;   // special user
            } else if (("" + names.elementAt(i)).compareTo(textValues[0]) == 0) {
                senderColor = 3;   // own username
            } else {
                senderColor = 4;   // default: blue
            }
            String tag = names.elementAt(i) + " :";
            // The body's first line is indented past the "name :" tag, and body lines above y 30
            // are not drawn.
            int bodyX = drawColoredText(tag, 5, baseY, senderColor, g);
            baseY = drawWrappedText("" + bodies.elementAt(i), bodyX, 5, baseY, w,
                        smileyFlag, colorSlot, 30, h, g);
        }
    }
}
