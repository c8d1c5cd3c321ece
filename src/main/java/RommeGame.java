/*
 * Runs a two-deck rummy game: run() loads options, stored results and images, sizes the layout,
 * then blocks in nested menus from which games are dealt, played seat by seat and scored. Unless
 * autoPlay is on, seat 3's turn is a key loop that moves cards between a pending pick, the hand,
 * the talon and laid-out rows, and saveState and restoreState let that turn be reset. Other seats
 * run a depth-first search, and playAiTurn replays its best-rated move sequence with animation.
 * takeAt and dropAt share one held-card slot, so each take must be paired with its drop. The last
 * twelve results, per-seat totals and deal seeds are kept in record stores, so a listed game can
 * be dealt again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main game: menus, dealing, play, scoring, save of games.
 *
 * A card is one byte: bit 7 tells the deck, bits 4-6 the suit (1-4, 5 = joker)
 * and bits 0-3 the rank (2-14, ace = 14). hands[player][0] is the player's hand,
 * hands[player][1..] are the rows the player has laid out.
 */
public final class RommeGame extends RummyCanvas {

    /**
     * When true, renderFrame and repaintGame draw nothing and the key waits after a game ends are
     * skipped. showScoreTable returns the next game number after drawing once, and dealGame takes
     * a fresh random seed, so games run without input. Seat 3 is then also played by playAiTurn.
     */
    public boolean autoPlay = false;

    /**
     * When set, setupDeal rolls a new level for every seat after the shuffle, using the same
     * seeded generator. A roll below 80 of 100 gives level 2 and the rest give level 1, so the
     * levels belong to the deal.
     */
    public boolean hardMode = false;
    /**
     * AI strength per seat. playAiTurn runs the full search for levels up to 3 and the one-discard
     * simpleAiTurn above that. Inside tryMove, level 2 rates with evaluateLevel2, level 3 with
     * evaluateLevel3 and any other level with evaluateHand.
     */
    public byte[] playerLevels = { 3, 3, 3, 3 };

    // --- layout ---
    public int cardWidth;
    /**
     * cardWidth and cardHeight are taken from the card back image by initLayout. A width of
     * exactly 32 switches drawCard to eight face columns per sheet instead of nine.
     */
    public int cardHeight;
    /**
     * Horizontal step between overlapping cards: 8 on screens up to 132 wide, 12 up to 208, else
     * 16. Every card but the last in a row is clipped to this width plus one.
     */
    public int cardSpacing;
    /**
     * Gap from the top of a seat strip or the talon to its first row of cards.
     */
    public int rowOffset;
    /**
     * Vertical step between stacked laid-out rows. It is about half a card high, so each row
     * covers the lower part of the one above.
     */
    public int rowStep;
    /**
     * Smallest strip height, rowOffset plus two rowSteps. It is used for a seat with few rows and
     * as the talon's minimum height.
     */
    public int rowBaseHeight;
    /**
     * Space above the hand cards inside the bottom bar; drawCursor puts the hand arrow at the same
     * offset.
     */
    public int topMargin;
    /**
     * Height of the black bar at the bottom that holds seat 3's hand. Strips and talon are laid
     * out and scrolled in the area above it.
     */
    public int bottomBarHeight;
    /**
     * Left edge of laid-out rows; stackX moves a row left of it only when the row would not fit.
     */
    public int stackStartX;
    /**
     * Initialised while stackStartX is still 0. initLayout gives it its real value, which differs
     * from stackStartX on narrow screens.
     */
    public int handStartX = stackStartX;
    /**
     * Row height of the score table: two text lines plus a small margin.
     */
    public int menuRowHeight;
    /**
     * Top of the first score table row; the face pictures are drawn in the band above it.
     */
    public int messageTop;

    /**
     * Pause lengths for slow, medium and fast, indexed by speedIndex. The fast entry reads
     * autoPlay while the object is built, when it is still false, so it holds 40.
     */
    public int[] speedDelays = { 100, 75, autoPlay ? 0 : 40 }; // slow, medium, fast

    /**
     * Seed of the deal in play. scoreGame stores it in seeds so the game can be dealt again from
     * the table.
     */
    public int seedValue;
    /**
     * Non-null while a notice or question is open; renderFrame then draws it through drawPopup.
     */
    public String popupText = null;
    /**
     * -1 for a notice with a single continue bar. For a question, 0 highlights no and 1 highlights
     * yes, and askConfirm returns the value left here.
     */
    public int dialogChoice = -1;
    /**
     * In-game menu of the human turn. playTurn tells entries apart by comparing references with
     * the label fields, so they must hold those same String objects.
     */
    public String[] menuItems = { super.sortBySuitLabel, super.sortByRankLabel, super.reverseLabel, super.cancelLabel };
    /**
     * -1 while the in-game menu is closed, otherwise the highlighted entry. An open menu also
     * hides the cursor.
     */
    public int menuIndex = -1;
    /**
     * Set during the human turn and cleared after each turn, so the cursor and picked cards are
     * drawn only while the player acts.
     */
    public boolean showCursor = false;

    // --- images ---
    public int backgroundColor = 0;
    /**
     * Splash picture behind the load progress bar. It may be set to null when memory runs low,
     * which loadImageWithProgress tolerates.
     */
    public Image titleImage;
    public Image menuTitleImage;
    /**
     * Drawn above the in-game menu and, on the human's turn, at the bottom right of the table.
     */
    public Image menuBarImage;
    public Image cardBackImage;
    /**
     * The card faces, split over two sheets with one column per rank and one row per suit.
     * drawCard picks the sheet and offsets the image so the clip shows one cell.
     */
    public Image[] cardFaceImages = new Image[2];
    /**
     * A strip whose right part, two pixels per card plus seven, is shown beside a seat to tell its
     * hand size.
     */
    public Image cardCountImage;
    public Image arrowDownImage;
    public Image arrowDownOffImage;
    public Image arrowUpImage;
    public Image arrowUpOffImage;
    /**
     * Face picture of each seat, drawn at the left of its strip and above its score column.
     */
    public Image[] playerFaceImages = new Image[4];
    public Image borderLeftImage;
    public Image borderRightImage;
    /**
     * Pointer at the left of a speech bubble; it is hidden when the bubble had to be moved to stay
     * on screen.
     */
    public Image sayMarkImage;
    /**
     * Background of notices; backQuestImage is the one for yes/no questions. Either may be null,
     * in which case drawPopup uses nearly the whole screen height.
     */
    public Image backExclImage;
    public Image backQuestImage;
    /**
     * Sheet of result badges: five rows of 26 pixels for the values 5, 8, 10, 12 and 15, with a
     * normal column at x 0 and a highlighted one at x 40.
     */
    public Image pointsImage;

    /**
     * Entries of each menu. runMenu and handleMenu act on an entry by comparing its reference with
     * the label fields, so a new entry needs a matching branch there.
     */
    public String[] mainMenuItems = { super.newGameLabel, super.scoresLabel, super.optionsLabel, super.helpLabel, super.exitLabel };
    public String[] helpMenuItems = { super.gameRulesLabel, super.controlsLabel, super.infoLabel, super.backLabel };
    public String[] optionMenuItems = { super.playersLabel, super.initialMeldLabel, super.jokerCountLabel, super.displayLabel,
            super.backLabel };
    /**
     * Picking a name toggles that seat in optionBits; runMenu refuses to leave this menu while
     * fewer than two seats are on.
     */
    public String[] playerMenuItems = { super.playerNames[0], super.playerNames[1], super.playerNames[2], super.playerNames[3],
            super.backLabel };
    /**
     * These entries set targetScore to 30, 35, 40 or 42.
     */
    public String[] meldMenuItems = { super.atLeast30Label, super.atLeast35Label, super.atLeast40Label, super.atLeast42Label,
            super.backLabel };
    /**
     * These entries set jokerCount to 2, 4 or 6, which setupDeal splits evenly between the two
     * decks.
     */
    public String[] jokerMenuItems = { super.twoJokersLabel, super.fourJokersLabel, super.sixJokersLabel, super.backLabel };

    /**
     * Bit p of optionBits marks seat p as playing.
     */
    public static final int[] bitMasks = { 1, 2, 4, 8 };

    /**
     * Active seats as bits 0-3. saveOptions stores it in two bytes, though only the low four bits
     * are tested.
     */
    public int optionBits = 0;
    /**
     * Points a seat's laid-out rows must reach, as counted by meldPoints or rowPointsRange. A seat
     * must reach it before laying off at other rows or discarding with rows on the table.
     */
    public int targetScore;
    /**
     * Jokers in play, read from the options; the deck holds 104 plus this many cards.
     */
    public int jokerCount;
    /**
     * Index into speedDelays: 0 slow, 1 medium, 2 fast.
     */
    public int speedIndex;
    /**
     * 1 when music is on. It is passed to setMusic and flipped by the music entry.
     */
    public int soundOn;

    /**
     * Seat whose turn it is; every AI helper works on hands[currentPlayer].
     */
    public int currentPlayer;
    /**
     * Seat that played first in this game; roundCount grows each time the turn comes back to it.
     */
    public int startPlayer;

    /**
     * Bit per seat, set when that seat took a card from the deck or the pile this game. scoreGame
     * gives the top 15 points only to a seat that went out with this bit and its two other flag
     * bits clear.
     */
    public byte drawFlags;
    /**
     * Bit per seat, set when it discarded while holding laid rows and at least one card. In a game
     * where no bit is set at all, whoever went out gets 12 points.
     */
    public byte discardFlags;
    /**
     * Bit per seat, set when it laid cards onto another seat's row. scoreGame pays 10 rather than
     * 8 to a winner that neither laid off nor discarded.
     */
    public byte layOffFlags;

    // --- game storage ---
    public byte[][] rowResults = new byte[4][12];
    /**
     * Per seat and per stored game, rowResults holds the card points left in hand minus 100, so
     * results up to 227 fit a signed byte. rowValues holds the value points. The score table adds
     * the 100 back and shows a badge for 0.
     */
    public byte[][] rowValues = new byte[4][12];
    /**
     * Deal seeds of the stored games, oldest first, in the same twelve slots as rowResults.
     */
    public int[] seeds = new int[12];
    /**
     * Running total per seat; each new game adds ten times its value points minus its card points.
     */
    public int[] playerScores = new int[4];
    /**
     * Count of all games scored, which may exceed the twelve kept; dealGame and showScoreTable map
     * game numbers to slots with it.
     */
    public int gamesPlayed = 0;
    /**
     * True once seat 3 has taken its card this turn. Until then selecting another seat's row only
     * hints to draw.
     */
    public boolean hasDrawn;
    /**
     * True once seat 3 has drawn in this game. While false, seat 3 may lay down its whole hand
     * without drawing, which ends the turn as a win.
     */
    public boolean drewThisGame;
    /**
     * True once seat 3's rows are worth targetScore. It is needed to touch other seats' rows and
     * to discard while holding rows.
     */
    public boolean hasOpened;
    /**
     * Jokers seat 3 took off the table this turn that are not yet laid again; while this is
     * positive, seat 3 may not discard.
     */
    public int swappedJokers;
    /**
     * Number of seats on, recounted by dealGame and showScoreTable.
     */
    public int activePlayers;
    /**
     * 0-3 a seat's strip, 4 the talon, 5 seat 3's hand.
     */
    public int cursorArea;
    /**
     * In a strip, 0 is the strip itself and k the k-th laid-out row. The score table reuses it as
     * the selected table row.
     */
    public int rowIndex;
    /**
     * In the hand, the card under the cursor, with -1 as a slot before the first card while cards
     * are picked. On the talon, 0 is the pile and 1 the deck. In a row, the card index, or -1 for
     * the whole row.
     */
    public int cursorIndex;
    /**
     * Bit c lifts hand card c by three pixels in drawHand.
     */
    public int shiftMask;
    /**
     * Text of the speech bubble, null for none. showMessage compares it by reference with the draw
     * hint to skip its wait.
     */
    public String sayText;
    /**
     * Seat whose strip the bubble points at; -1 draws no bubble.
     */
    public int sayPlayer;

    /**
     * Draw pile. The last element is the top card, taken with takeAt(..., 1000).
     */
    public byte[] deckCards;
    /**
     * Discard pile; the last element is the face-up top card.
     */
    public byte[] discardPile;
    /**
     * hands[p][0] is the hand of seat p and hands[p][1..] its laid-out rows, each an array of card
     * bytes.
     */
    public byte[][][] hands;
    /**
     * Cards seat 3 has picked up and carries with the cursor; saveState folds them back into the
     * hand.
     */
    public byte[] pendingCards;

    /**
     * Strip top of each active seat relative to the table, set by computeRowPositions. Inactive
     * seats keep stale values and are never drawn.
     */
    public int[] rowTops = new int[4];
    public int[] rowHeights = new int[4];
    /**
     * Height of all seat strips together, which is also the talon's top.
     */
    public int totalHeight;
    /**
     * At least rowBaseHeight, and stretched to fill the screen above the bottom bar when the
     * strips are short.
     */
    public int talonHeight;
    /**
     * Offset added to every table y; changed by scrollToRow and reset at each game. The score
     * table reuses it as its first visible row.
     */
    public int scrollY;

    /**
     * Copy of every seat's rows, taken at the start of play and after each of seat 3's turns.
     * Cards missing from it are drawn with an outline, so the human sees what changed.
     */
    public byte[][][] handCopies;

    /**
     * Short texts by rank index, used only to build log strings.
     */
    public static final String[] rankCodes = { "_", "1", "2", "3", "4", "5", "6", "7", "8", "9", "Z", "B", "D", "K", "A" };
    public static final String[] suitCodes = { "_", "C", "H", "P", "K", "J" };
    /**
     * Card points by rank: 2-9 score face value, 10 to king score 10, and the ace (14) scores 11;
     * indexes 0 and 1 score 0.
     */
    public static final int[] pointValues = { 0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11 };
    /**
     * pointSums[n] is the sum of rank values below n, with a low ace worth 1 and 10 to king worth
     * 10. A run from rank s of c cards is therefore worth pointSums[s+c]-pointSums[s]; for 5, 6, 7
     * that is 28-10 = 18.
     */
    public static final int[] pointSums = { 0, 0, 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 65, 75, 85, 96 };

    // --- AI search state ---
    public byte lastDiscard;
    /**
     * Best move sequence found by the search, bestLength bytes long. Each move is its kind, the
     * target meld index, the card count and then the cards, with 80 for a joker.
     */
    public byte[] bestMoveBuffer = new byte[88];
    /**
     * Sequence under construction; tryMove pushes one move at workPos and pops it again when its
     * subtree is done.
     */
    public byte[] workBuffer = new byte[88];
    /**
     * Used length of bestMoveBuffer.
     */
    public int bestLength;
    /**
     * Rating of the best sequence. -10000000 means none yet, which also keeps the five-second
     * cut-off from stopping the search before a first sequence is rated.
     */
    public int bestScore;
    public int workPos;
    /**
     * Start time of the search in milliseconds, used for the two-second message and the
     * five-second cut-off.
     */
    public long searchStart;
    /**
     * Keeps the hurry message to once per search.
     */
    public boolean hurryShown;
    public int searchCalls;
    public int totalSearchCalls;
    /**
     * evalCount counts ratings and searchCalls counts searchMoves calls within one search;
     * totalSearchCalls keeps counting over all games.
     */
    public int evalCount;

    /**
     * Snapshot written by saveState at the start of seat 3's turn and after it draws; restoreState
     * rebuilds the table from it.
     */
    public byte[] savedState = null;

    /**
     * cardTaken and heldCard are the single slot between takeAt and dropAt. takeAt fills it and
     * refuses while it is full; dropAt empties it and does nothing while it is empty.
     */
    public boolean cardTaken = false;
    public byte heldCard;
    /**
     * Set when the human picks cancel in the in-game menu; playGame then returns -1 without
     * scoring.
     */
    public boolean quitRequested;
    /**
     * Text of the last rating, with a note added by isBetterMove when it wins.
     */
    public String searchLog = "";

    /**
     * rommeRank, valuePoints, cardCount, jokersLeft, cardPoints and pipSum describe the hand left
     * by the sequence just rated. The best* fields hold the same figures for the sequence in
     * bestMoveBuffer, and isBetterMove compares the two sets.
     */
    public int rommeRank;
    public int valuePoints;
    public int cardCount;
    public int jokersLeft;
    public int cardPoints;
    public int pipSum;
    public int bestRank;
    public int bestValue;
    public int bestCardPoints;
    public int bestPips;
    /**
     * Urgency from hurryValueFor: fewer cards in the other hands or more rounds make it smaller.
     * evaluateLevel3 plays to empty its hand when it is small.
     */
    public int hurryValue;
    /**
     * Rounds played in this game, counted each time the turn returns to startPlayer. It caps
     * hurryValue at 15 minus twice its value.
     */
    public int roundCount;

    /**
     * Reads the rank bits directly, so jokers get no special case: a joker numbered 2 or 3 scores
     * 2 or 3.
     */
    private static int pointsOf(int card) {
        return pointValues[card & 0xF];
    }

    /**
     * Jokers print their suit code and their joker number; other cards print their suit code and
     * rank code.
     */
    private String cardText(int card) {
        if (suitOf(card) == 5)
            return new StringBuffer().append(suitCodes[5]).append(rankOf(card)).toString();
        return new StringBuffer().append(suitCodes[suitOf(card)]).append(rankCodes[rankOf(card)]).toString();
    }

    private String cardsText(byte[] cards) {
        return cardsText(cards, 0, cards.length);
    }

    /**
     * Joins count cards from index from as |a|b|c| for logs, or gives |empty| when there are none.
     */
    private String cardsText(byte[] cards, int from, int count) {
        if (count == 0)
            return "|empty|";
        String text = "|";
        for (int k = 0; k < count; k++)
            text = new StringBuffer().append(text).append(cardText(cards[from + k])).append("|").toString();
        return text;
    }

    private boolean isPlayerActive(int player) {
        if ((optionBits & bitMasks[player]) == 0)
            return false;
        return true;
    }

    /**
     * Scans the other seats backwards, starting with the one before player and wrapping from 0 to
     * 3. For seat 1 with only seats 0 and 3 on, it returns 0. It returns player itself when no
     * other seat is on.
     */
    private int prevActivePlayer(int player) {
        for (int k = player + 4 - 1; k > player; k--)
            if (isPlayerActive(k % 4))
                return k % 4;
        return player;
    }

    /**
     * Scans forwards from the seat after player, wrapping from 3 to 0, and returns player when it
     * is the only seat on. playGame uses it to pass the turn.
     */
    private int nextActivePlayer(int player) {
        for (int k = player + 1; k < player + 4; k++)
            if (isPlayerActive(k % 4))
                return k % 4;
        return player;
    }

    /**
     * Prepares a new deal. It clears the per-game flags, gives every seat an empty hand and no
     * rows, builds the deck in fixed order and shuffles it with the generator seeded by seed. The
     * seed is the only input to the shuffle, which lets dealGame deal a stored game again.
     */
    private void setupDeal(int seed) {
        hasOpened = false;
        drewThisGame = false;
        discardFlags = 0;
        drawFlags = 0;
        layOffFlags = 0;
        roundCount = 0;
        // Both piles start empty; playGame turns up the first pile card after dealing.
        pendingCards = new byte[0];
        discardPile = new byte[0];
        deckCards = new byte[104 + jokerCount];
        hands = new byte[4][][];
        for (int p = 0; p < 4; p++) {
            hands[p] = new byte[1][];
            hands[p][0] = new byte[0];
        }

        // Normal cards are (deck << 7) | (suit << 4) | rank, with ranks 2 to 14; the ten of suit 2
        // from the first deck is 0x2A.
        int idx = 0;
        // two decks of 52 cards
        for (int deck = 0; deck < 2; deck++)
            for (int s = 1; s < 5; s++)
                for (int r = 0; r < 13; r++)
                    deckCards[idx++] = (byte) ((deck << 7) | (s << 4) | (r + 2));
        // jokers
        for (int deck = 0; deck < 2; deck++)
            for (int j = 0; j < jokerCount / 2; j++)
                deckCards[idx++] = (byte) ((deck << 7) | 0x50 | (j + 1));

        // shuffle
        seedRandom(seed);
        // Jokers were added above as suit 5, numbered 1 up to jokerCount/2 in each deck, so six
        // jokers give 0x51-0x53 and the same three with bit 7 set. The shuffle swaps two random
        // positions 500 times; when both picks hit the same position, that step changes nothing.
        for (int k = 0; k < 500; k++) {
            int first = randomInt(deckCards.length);
            int second = randomInt(deckCards.length);
            byte tmp = deckCards[first];
            deckCards[first] = deckCards[second];
            deckCards[second] = tmp;
        }

        // Runs after the shuffle, so the level rolls continue the same seeded sequence.
        if (hardMode) {
            for (int p = 0; p < 4; p++) {
                int roll = randomInt(100);
                if (roll < 80) {
                    playerLevels[p] = 2;
                } else {
                    playerLevels[p] = 1;
                }
            }
        }
    }

    /**
     * Moves the deck's last card to the end of the seat's hand, copying both arrays; the deck must
     * not be empty.
     */
    private void dealCard(int player) {
        byte card = deckCards[deckCards.length - 1];
        byte[] rest = new byte[deckCards.length - 1];
        for (int k = 0; k < rest.length; k++)
            rest[k] = deckCards[k];
        deckCards = rest;
        // The hand grows by one with the new card last; dealGame re-sorts seat 3's hand after each
        // card.
        byte[] grown = new byte[hands[player][0].length + 1];
        for (int k = 0; k < grown.length - 1; k++)
            grown[k] = hands[player][0][k];
        grown[grown.length - 1] = card;
        hands[player][0] = grown;
    }

    /**
     * Shows text in a bubble at the seat's strip and waits 15 delay units, 1125 at medium speed.
     * The draw hint skips the wait so the key loop is not held up.
     */
    private void showMessage(int player, String text) {
        sayText = text;
        sayPlayer = player;
        repaint();
        if (sayText != super.drawCardHint)
            pause(15 * speedDelays[speedIndex]);
    }

    /**
     * Removes the bubble and waits two delay units, leaving a short gap between messages.
     */
    private void clearMessage() {
        sayText = null;
        repaint();
        pause(2 * speedDelays[speedIndex]);
    }

    // --- persistence ---

    private void loadGames() {
        // Reads the 164-byte record written by saveGames, in the same order. First come games
        // played, the four seat totals and twelve seeds, each as four little-endian bytes. Then
        // come twelve (result, value) pairs per seat, for 4+16+48+96 bytes; a change to one layout
        // must be made to both.
        int off = 0;
        byte[] buf = new byte[164];
        RecordStore store = openStore("gamelist");
        readRecord(store, 0, buf);
        closeStore(store);
        // Low byte first. Masking each byte with 0xFF stops sign extension, so a stored 0xFF adds
        // 255 rather than -1.
        gamesPlayed = (buf[off++] & 0xFF) | ((buf[off++] & 0xFF) << 8) | ((buf[off++] & 0xFF) << 16) | ((buf[off++] & 0xFF) << 24);
        for (int p = 0; p < 4; p++) {
            playerScores[p] = (buf[off++] & 0xFF) | ((buf[off++] & 0xFF) << 8) | ((buf[off++] & 0xFF) << 16) | ((buf[off++] & 0xFF) << 24);
        }
        for (int g = 0; g < 12; g++) {
            seeds[g] = (buf[off++] & 0xFF) | ((buf[off++] & 0xFF) << 8) | ((buf[off++] & 0xFF) << 16) | ((buf[off++] & 0xFF) << 24);
        }
        // Seat-major order: all twelve games of seat 0, then seat 1, and so on.
        for (int p = 0; p < 4; p++)
            for (int g = 0; g < 12; g++) {
                rowResults[p][g] = buf[off++];
                rowValues[p][g] = buf[off++];
            }
        new StringBuffer().append("loaded ").append(gamesPlayed).append(" games (").append(off).append(" bytes)").toString();
    }

    /**
     * Packs the stored results into one 164-byte record, in the layout loadGames expects.
     */
    private void saveGames() {
        byte[] buf = new byte[164];
        int off = 0;
        buf[off++] = (byte) ((gamesPlayed & 0xFF) >> 0);
        buf[off++] = (byte) ((gamesPlayed & 0xFF00) >> 8);
        buf[off++] = (byte) ((gamesPlayed & 0xFF0000) >> 16);
        // The arithmetic shift of the masked top byte may fill with ones, but the byte cast keeps
        // only the low eight bits, so the stored byte is the top byte.
        buf[off++] = (byte) ((gamesPlayed & 0xFF000000) >> 24);
        for (int p = 0; p < 4; p++) {
            buf[off++] = (byte) ((playerScores[p] & 0xFF) >> 0);
            buf[off++] = (byte) ((playerScores[p] & 0xFF00) >> 8);
            buf[off++] = (byte) ((playerScores[p] & 0xFF0000) >> 16);
            buf[off++] = (byte) ((playerScores[p] & 0xFF000000) >> 24);
        }
        for (int g = 0; g < 12; g++) {
            buf[off++] = (byte) ((seeds[g] & 0xFF) >> 0);
            buf[off++] = (byte) ((seeds[g] & 0xFF00) >> 8);
            buf[off++] = (byte) ((seeds[g] & 0xFF0000) >> 16);
            buf[off++] = (byte) ((seeds[g] & 0xFF000000) >> 24);
        }
        for (int p = 0; p < 4; p++)
            for (int g = 0; g < 12; g++) {
                buf[off++] = rowResults[p][g];
                buf[off++] = rowValues[p][g];
            }
        // Record 0 of the store gamelist holds the whole history.
        RecordStore store = openStore("gamelist");
        writeRecord(store, 0, buf);
        closeStore(store);
    }

    /**
     * Reads seven bytes: a marker, the seat bits in two bytes, targetScore, jokerCount, speedIndex
     * and soundOn. A marker of 0 gives the defaults: all seats on, 40 to open, six jokers, no
     * music and medium speed. saveOptions always writes 1 as the marker.
     */
    private void loadOptions() {
        byte[] buf = new byte[1 + 6];
        RecordStore store = openStore("options");
        readRecord(store, 0, buf);
        closeStore(store);
        if (buf[0] == 0) {
            optionBits = bitMasks[0] | bitMasks[1] | bitMasks[2] | bitMasks[3]; // all players on
            targetScore = 40;
            jokerCount = 6;
            soundOn = 0;
            speedIndex = 1;
            return;
        }
        // Single bytes are stored signed, which holds 30 to 42, 2 to 6 jokers and the small
        // indexes.
        optionBits = (buf[1] & 0xFF) | ((buf[2] & 0xFF) << 8);
        targetScore = buf[3];
        jokerCount = buf[4];
        speedIndex = buf[5];
        soundOn = buf[6];
    }

    /**
     * Writes the options record in the layout loadOptions reads, with marker 1 so the stored
     * values are used at the next start.
     */
    private void saveOptions() {
        byte[] buf = new byte[1 + 6];
        buf[0] = 1;
        buf[1] = (byte) (optionBits & 0xFF);
        buf[2] = (byte) (optionBits >> 8);
        buf[3] = (byte) targetScore;
        buf[4] = (byte) jokerCount;
        buf[5] = (byte) speedIndex;
        buf[6] = (byte) soundOn;
        RecordStore store = openStore("options");
        writeRecord(store, 0, buf);
        closeStore(store);
    }

    // --- validity checks ---

    private boolean isRun(byte[] cards) {
        // Accepts three or more cards of one suit in rising rank order from left to right, with
        // jokers filling single ranks. No two jokers may stand side by side, and jokers must be
        // fewer than half the cards. An ace counts low only as the first card and high only as the
        // last.
        if (cards == null || cards.length < 3)
            return false;
        int jokers;
        byte suit;
        int rank;
        // The expected rank starts at the first card, or one below the second card when the run
        // begins with a joker; a leading ace counts as 1.
        if (suitOf(cards[0]) != 5) {
            jokers = 0;
            suit = suitOf(cards[0]);
            if ((rank = rankOf(cards[0])) == 14)
                rank = 1;
        } else {
            jokers = 1;
            // Two leading jokers are refused at once, since they stand side by side.
            if (suitOf(cards[1]) == 5)
                return false;
            suit = suitOf(cards[1]);
            rank = rankOf(cards[1]) - 1;
        }
        // rank is the rank expected at idx. It is raised before the end test, so after the last
        // card it may reach 15 without failing, which lets an ace close the run.
        for (int idx = 1;; idx++) {
            rank++;
            if (idx >= cards.length)
                break;
            // Any card expected above the ace makes the run too long.
            if (rank == 15)
                return false;
            if (suitOf(cards[idx]) == 5 && suitOf(cards[idx - 1]) == 5)
                return false;
            if (suitOf(cards[idx]) == 5)
                jokers++;
            // A joker matches whatever rank is expected at its place.
            if ((suitOf(cards[idx]) != suit || rankOf(cards[idx]) != rank) && suitOf(cards[idx]) != 5)
                return false;
        }
        // Two jokers in four cards fail (4 >= 4); one in three passes.
        if (jokers * 2 >= cards.length)
            return false;
        return true;
    }

    /**
     * Accepts three or four cards of one rank in distinct suits, with at most one joker. A joker
     * with two 7s of different suits passes, while two 7s of the same suit from the two decks fail
     * the suit mask.
     */
    private boolean isSet(byte[] cards) {
        if (cards == null || cards.length < 3 || cards.length > 4)
            return false;
        int mask = 0;
        int first;
        // The rank to match comes from the first non-joker; two leading jokers would already break
        // the one-joker limit.
        if (suitOf(cards[0]) != 5) {
            first = 0;
        } else {
            if (suitOf(cards[1]) == 5)
                return false;
            first = 1;
        }
        byte rank = rankOf(cards[first]);
        int jokers = 0;
        for (int k = 0; k < cards.length; k++) {
            if (suitOf(cards[k]) == 5) {
                jokers++;
            } else {
                if (rankOf(cards[k]) != rank)
                    return false;
                // Bit suit of mask records each suit seen, so a second card of one suit is
                // refused.
                if ((mask & (1 << suitOf(cards[k]))) != 0)
                    return false;
                mask |= 1 << suitOf(cards[k]);
            }
        }
        // More than one joker fails even in a four-card set.
        if (jokers > 1)
            return false;
        return true;
    }

    // --- images ---

    private Image loadImageWithProgress(String name, int step, int total) {
        // Shows load progress and loads one image. It asks for a collection, draws titleImage
        // centred a third of the way down (or at the top if it does not fit), and fills a red bar
        // step/total of the screen width: 88 pixels for step 11 of 22 on a 176 pixel screen. It
        // returns null when loading throws.
        Image img;
        System.gc();
        Runtime rt = Runtime.getRuntime();
        long freeKb = rt.freeMemory() / 1024L;
        Graphics g = getBackBufferGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (titleImage != null) {
            // A picture taller than the screen is drawn from the top instead.
            int y = (screenHeight - titleImage.getHeight()) / 3;
            if (y < 0 || y + titleImage.getHeight() > screenHeight)
                y = 0;
            g.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0);
        g.fillRect(0, screenHeight - 4, screenWidth, 4);
        int barWidth = step * screenWidth / total;
        g.setColor(0xEE2222);
        g.fillRect(0, screenHeight - 3, barWidth, 3);
        // Below 130 KB free, the splash and popup backgrounds are dropped before the load. A later
        // load can drop them again after loadImages has set them, and both drawPopup and this
        // method cope with null.
        if (freeKb < 130L) {
            titleImage = null;
            backExclImage = null;
            backQuestImage = null;
            System.gc();
        }
        try {
            img = loadImage(name);
        } catch (Exception e) {
            img = null;
            new StringBuffer().append(e.getMessage()).append(" ").append(name).toString();
        }
        flushScreen();
        pause(50);
        return img;
    }

    /**
     * Loads every image in order with a progress bar. Loads up to the down arrows show the intro
     * splash on black once it is loaded. The title screen then replaces it on white at the same
     * step, so the bar does not move for that load.
     */
    private void loadImages() {
        int step = 0;
        backgroundColor = 0;
        titleImage = loadImageWithProgress("intentscreen.png", ++step, 22);
        super.blackFont = loadImageWithProgress("fontblack.png", ++step, 22);
        super.whiteFont = loadImageWithProgress("fontwhite.png", ++step, 22);
        cardBackImage = loadImageWithProgress("cardback.png", ++step, 22);
        cardFaceImages[0] = loadImageWithProgress("cardface0.png", ++step, 22);
        cardFaceImages[1] = loadImageWithProgress("cardface1.png", ++step, 22);
        cardCountImage = loadImageWithProgress("cardcount.png", ++step, 22);
        menuTitleImage = loadImageWithProgress("menutitle.png", ++step, 22);
        menuBarImage = loadImageWithProgress("menubar.png", ++step, 22);
        arrowDownImage = loadImageWithProgress("arrdown.png", ++step, 22);
        arrowDownOffImage = loadImageWithProgress("arrdownno.png", ++step, 22);
        backgroundColor = 0xFFFFFF;
        // Same step as the previous load, so the bar holds still.
        titleImage = loadImageWithProgress("titlescreen.png", step, 22);
        arrowUpImage = loadImageWithProgress("arrup.png", ++step, 22);
        arrowUpOffImage = loadImageWithProgress("arrupno.png", ++step, 22);
        sayMarkImage = loadImageWithProgress("saymark.png", ++step, 22);
        backExclImage = loadImageWithProgress("backexcl.png", ++step, 22);
        backQuestImage = loadImageWithProgress("backquest.png", ++step, 22);
        borderLeftImage = loadImageWithProgress("borderleft.png", ++step, 22);
        borderRightImage = loadImageWithProgress("borderright.png", ++step, 22);
        pointsImage = loadImageWithProgress("points.png", ++step, 22);
        // Face files are named by seat number, player0_face.png to player3_face.png.
        for (int p = 0; p < 4; p++)
            playerFaceImages[p] = loadImageWithProgress("player" + p + "_face.png", ++step, 22);
    }

    // --- drawing ---

    private void drawSayBubble(Graphics g) {
        // Draws the speech bubble in the speaker's strip, six pixels below its top, starting three
        // quarters of a face width from the left. Text too wide for the box widens the bubble on
        // screens above 132 pixels and wraps it on narrower ones. When wrapping,
        // drawTextWithOffset's result is used as the line count for the height.
        int bubbleColor = 0xFFFFFF;
        int showMark = 1;
        int wrapped = 0;
        if (sayText == null)
            return;
        if (sayPlayer == -1) {
            new StringBuffer().append("sayplayer=-1 says:").append(sayText).toString();
            return;
        }
        int y = scrollY + rowTops[sayPlayer] + 6;
        int x = 3 * playerFaceImages[0].getWidth() / 4;
        int w = screenWidth - x - 16;
        int h = 2 * lineSpacing + 2;
        // With a 32 pixel face on a 176 pixel screen, x is 24 and w is 136. Text 150 wide needs
        // 166, so x moves left by 3*30/4 = 22, to 2.
        if (stringWidth(sayText) + 16 > w) {
            if (screenWidth > 132) {
                int need = stringWidth(sayText) + 16;
                x -= 3 * (need - w) / 4;
                w = need;
            } else {
                wrapped = 1;
                w += 8;
                h = lineSpacing + lineSpacing * drawTextWithOffset(g, super.blackFont, sayText, x + 8, y + 4, w - 12, h - 8, true) + 2;
            }
        }
        // Keeps the bubble between the top of the screen and a little below the top of the hand
        // bar. Once moved it no longer lines up with the face, so the pointer mark is hidden.
        if (y < -lineSpacing / 2) {
            y = -lineSpacing / 2;
            showMark = 0;
        }
        if (y + h > screenHeight - bottomBarHeight + 16) {
            y = screenHeight - bottomBarHeight - h + 16;
            showMark = 0;
        }
        g.setColor(bubbleColor);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        if (showMark != 0)
            g.drawImage(sayMarkImage, x - sayMarkImage.getWidth() + 1, y + h / 2 - sayMarkImage.getHeight() / 2 + 1,
                    Graphics.TOP | Graphics.LEFT);
        // Wrapped text is laid out from the top; single-line text is centred in the box.
        if (wrapped != 0) {
            drawText(g, super.blackFont, sayText, x + 8, y + lineSpacing / 2, w - 12, h - 8);
            return;
        }
        drawAlignedText(g, super.blackFont, sayText, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, false, 0);
    }

    /**
     * Draws the selection arrow for cursorArea and cursorIndex, and beside it the cards seat 3 has
     * picked up. Positions repeat the arithmetic drawTalon, drawHand and drawPlayerRow use for the
     * same cards, so a layout change there must be made here too.
     */
    private void drawCursor(Graphics g) {
        int width = screenWidth;
        Image arrow;
        int x;
        int y;
        if (cursorArea == 4) {
            // On the talon, index 0 points at the pile and 1 at the deck; any other index sits at
            // the right edge.
            if (cursorIndex == 0) {
                arrow = arrowUpImage;
                x = handStartX;
                y = scrollY + totalHeight + rowOffset;
            } else if (cursorIndex == 1) {
                arrow = arrowUpImage;
                // shown is the number of deck cards drawTalon stacks, at most five; the deck arrow
                // moves right and up with it like the top card.
                int shown = cursorIndex == 1 ? Math.min(5, deckCards.length) : 0;
                x = handStartX + 2 * cardWidth + shown * 2;
                y = scrollY + totalHeight + rowOffset - shown;
            } else {
                arrow = arrowUpImage;
                y = scrollY + totalHeight + rowOffset;
                x = width - 20;
            }
        } else if (cursorArea == 5) {
            // Matches drawHand's card positions, which are centred for a thirteen-card hand.
            y = screenHeight - bottomBarHeight + topMargin;
            x = (width - (cardWidth + 12 * cardSpacing)) / 2 + cursorIndex * cardSpacing;
            arrow = arrowUpImage;
        } else {
            // rowIndex 0 means the seat's whole strip, marked at the right edge; -1 in a row
            // likewise marks the whole row.
            if (rowIndex == 0) {
                arrow = arrowUpImage;
                y = scrollY + rowTops[cursorArea] + rowOffset;
                x = width - 20;
            } else {
                arrow = arrowUpImage;
                y = scrollY + rowTops[cursorArea] + rowOffset + rowStep * (rowIndex - 1);
                // (rowIndex + 1) % 2 equals the r % 2 stagger drawPlayerRow applies to row r =
                // rowIndex - 1, and stackX gets the same row length, so the arrow sits over the
                // right card.
                x = cursorIndex == -1 ? width - 20
                        : stackX(hands[cursorArea][rowIndex].length) + cursorIndex * cardSpacing + (rowIndex + 1) % 2 * cardSpacing / 2;
            }
        }
        x += 4;
        y += 6;
        // Picked cards hang beside the arrow inside a black frame drawn as two offset rectangles.
        // All but the last card are clipped to spacing plus one, so they overlap.
        if (pendingCards.length != 0) {
            int dx;
            int dy;
            if (arrow != arrowDownImage && arrow != arrowDownOffImage) {
                dx = 11;
                dy = 10;
            } else {
                dx = 15;
                dy = -cardHeight - 8;
            }
            g.setColor(0);
            g.drawRect(x + dx, y + dy - 1, (pendingCards.length - 1) * cardSpacing + cardWidth - 1, cardHeight + 1);
            g.drawRect(x + dx - 1, y + dy, (pendingCards.length - 1) * cardSpacing + cardWidth + 1, cardHeight - 1);
            for (int k = 0; k < pendingCards.length; k++)
                drawCard(g, x + dx + k * cardSpacing, y + dy, k == pendingCards.length - 1 ? cardWidth : cardSpacing + 1, cardHeight,
                        true, false, pendingCards[k]);
            // drawCard leaves its clip set, so the full clip is restored before the arrow.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (arrow == arrowDownImage) {
            g.drawImage(arrow, x, y - arrow.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        } else if (arrow == arrowDownOffImage) {
            g.drawImage(arrow, x, y - arrow.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            if (arrow != arrowUpImage && arrow != arrowUpOffImage)
                return;
            g.drawImage(arrow, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPopup(Graphics g) {
        // Draws the open notice or question in a white box inset eight pixels and no taller than
        // its background picture. The picture is aligned to the box's bottom right.
        Image image = dialogChoice == -1 ? backExclImage : backQuestImage;
        int w = screenWidth - 16;
        int h = image == null ? screenHeight - 16 : Math.min(screenHeight - 16, image.getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(8, 8, w, h);
        g.setColor(0);
        g.drawRect(8, 8, w, h);
        // The clip keeps the picture inside the one-pixel border.
        g.setClip(9, 9, w - 1, h - 1);
        if (image != null)
            g.drawImage(image, 8 + w - image.getWidth(), 8 + h - image.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawText(g, super.blackFont, popupText, 12, 12, w - 8, h - 8);
        // A notice has one continue bar across the bottom. A question splits it into no on the
        // left and yes on the right, with the chosen half filled blue and lettered in white.
        if (dialogChoice == -1) {
            g.setColor(0xAAEE);
            g.fillRect(12, 8 + h - 4 - 2 * lineSpacing, w - 8, 2 * lineSpacing);
            drawAlignedText(g, super.whiteFont, super.continueLabel, 8 + w / 2, 8 + h - 4 - lineSpacing, Graphics.HCENTER | Graphics.VCENTER,
                    true, 0);
            return;
        }
        g.setColor(dialogChoice == 0 ? 0xAAEE : 0xEEEEEE);
        g.fillRect(12, 8 + h - 4 - 2 * lineSpacing, w / 2 - 8, 2 * lineSpacing);
        g.setColor(dialogChoice == 1 ? 0xAAEE : 0xEEEEEE);
        g.fillRect(12 + w / 2, 8 + h - 4 - 2 * lineSpacing, w / 2 - 8, 2 * lineSpacing);
        drawAlignedText(g, dialogChoice == 0 ? super.whiteFont : super.blackFont, super.noLabel, 8 + w / 4 - 2, 8 + h - 4 - lineSpacing,
                Graphics.HCENTER | Graphics.VCENTER, dialogChoice == 0, 0);
        drawAlignedText(g, dialogChoice == 1 ? super.whiteFont : super.blackFont, super.yesLabel, 8 + 3 * w / 4 - 2,
                8 + h - 4 - lineSpacing, Graphics.HCENTER | Graphics.VCENTER, dialogChoice == 1, 0);
    }

    /**
     * Draws the in-game menu as a 120 pixel column at the bottom right, one lineSpacing+4 row per
     * entry, with the menu bar picture above it and the entry at menuIndex lighter.
     */
    private void drawGameMenu(Graphics g) {
        int rowH = lineSpacing + 4;
        int top = screenHeight - menuItems.length * rowH;
        g.drawImage(menuBarImage, screenWidth - menuBarImage.getWidth(), top - menuBarImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawRect(screenWidth - 120 - 1, top - 1, 120, menuItems.length * rowH + 1);
        for (int k = 0; k < menuItems.length; k++) {
            if (k == menuIndex)
                g.setColor(0x66CCFF);
            else
                g.setColor(0xAAEE);
            g.fillRect(screenWidth - 120, top + k * rowH, 120, rowH);
            drawAlignedText(g, super.whiteFont, menuItems[k], screenWidth - 120 + 8, top + k * rowH + rowH / 2,
                    Graphics.LEFT | Graphics.VCENTER, false, 0);
        }
    }

    /**
     * Draws the overlays in a fixed order, each over the last: cursor (not while the menu is
     * open), speech bubble, popup, then the in-game menu. With autoPlay nothing is drawn.
     */
    public final void renderFrame(Graphics g) {
        if (autoPlay)
            return;
        if (showCursor && menuIndex == -1)
            drawCursor(g);
        drawSayBubble(g);
        if (popupText != null)
            drawPopup(g);
        if (menuIndex != -1)
            drawGameMenu(g);
    }

    /**
     * Draws one card at x, y clipped to w by h, face up from the face sheets or face down from the
     * back. A marked card also gets a one-pixel dark outline drawn outside its clip. The clip is
     * left set for the caller to reset.
     */
    private void drawCard(Graphics g, int x, int y, int w, int h, boolean faceUp, boolean marked, byte card) {
        // Face columns start with rank 2 at column 0. A joker is drawn from the first suit row at
        // combined column 14, the cell after that row's ace.
        int suit = (card & 0x70) >> 4;
        int rank = (card & 0xF) - 2;
        if (suit == 5) {
            suit = 1;
            rank = 14;
        }
        // the faces are split over two sheets
        int sheet;
        // With 32 pixel cards each sheet holds eight columns, otherwise nine. The 10 (column 8) is
        // therefore on sheet 1 at column 0 in the first case, and on sheet 0 at column 8 in the
        // second.
        if (cardWidth == 32) {
            if (rank < 8) {
                sheet = 0;
            } else {
                sheet = 1;
                rank -= 8;
            }
        } else if (rank < 9) {
            sheet = 0;
        } else {
            sheet = 1;
            rank -= 9;
        }
        // Suits start at 1, so suit 1 is the top row. The sheet is shifted so that the wanted cell
        // falls inside the clip.
        suit--;
        g.setClip(x, y, w, h);
        if (faceUp)
            g.drawImage(cardFaceImages[sheet], x - rank * cardWidth, y - suit * cardHeight, 0);
        else
            g.drawImage(cardBackImage, x, y, 0);
        // The outline follows the full card where w or h is full size, and the clipped edge where
        // the next card covers this one.
        if (marked) {
            g.setClip(x - 1, y - 1, w + 2, h + 2);
            g.setColor(0x333333);
            g.fillRect(x, y, 1, 1);
            g.fillRect(x + 1, y - 1, cardWidth - 2, 1);
            g.fillRect(x - 1, y + 1, 1, cardHeight - 2);
            if (w >= cardWidth) {
                g.fillRect(x + cardWidth - 1, y, 1, 1);
                g.fillRect(x + cardWidth, y + 1, 1, cardHeight - 2);
            } else {
                g.fillRect(x + w - 1, y, 1, 1);
                g.fillRect(x + w - 2, y, 1, h);
            }
            if (h >= cardHeight) {
                g.fillRect(x, y + cardHeight - 1, 1, 1);
                g.fillRect(x + 1, y + cardHeight, cardWidth - 2, 1);
                if (w < cardWidth)
                    g.fillRect(x + w - 1, y + h, 1, 1);
            }
            if (w >= cardWidth || h >= cardHeight)
                g.fillRect(x + cardWidth - 1, y + cardHeight - 1, 1, 1);
        }
    }

    private static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor) {
        if (h == 0)
            return;
        int r1 = (fromColor & 0xFF0000) >> 16;
        int g1 = (fromColor & 0xFF00) >> 8;
        int b1 = (fromColor & 0xFF) >> 0;
        int r2 = (toColor & 0xFF0000) >> 16;
        int g2 = (toColor & 0xFF00) >> 8;
        int b2 = (toColor & 0xFF) >> 0;
        for (int k = 0; k < h; k++) {
            g.setColor((r2 * k + r1 * (h - k)) / h << 16 | (g2 * k + g1 * (h - k)) / h << 8 | (b2 * k + b1 * (h - k)) / h << 0);
            g.drawRect(x, y + k, w, 1);
        }
    }

    /**
     * Draws the 40 by 26 badge for a value-points figure, centred on x, y. The values 5, 8, 10, 12
     * and 15 select badge rows 0-4; any other value draws nothing. selected takes the highlighted
     * column.
     */
    private void drawLevelBadge(Graphics g, int value, int x, int y, boolean selected) {
        int index;
        switch (value) {
        case 5:
            index = 0;
            break;
        case 8:
            index = 1;
            break;
        case 10:
            index = 2;
            break;
        case 12:
            index = 3;
            break;
        case 15:
            index = 4;
            break;
        default:
            return;
        }
        x -= 20;
        y -= 13;
        drawImageClipped(g, pointsImage, selected ? 40 : 0, index * 26, 40, 26, x, y);
    }

    /**
     * Shows a hand size as the right-hand count*2+7 pixels of cardCountImage, centred on centerX;
     * 13 cards give a strip 33 wide. Nothing is drawn for an empty hand.
     */
    private void drawCardCount(Graphics g, int count, int centerX, int y, int maxY) {
        if (count <= 0)
            return;
        int w = count * 2 + 7;
        int left = centerX - w / 2;
        int height = cardCountImage.getHeight();
        // Cut at maxY so the counter stays inside the strip.
        if (y + height > maxY)
            height = maxY - y;
        if (w > 0) {
            g.setClip(left, y, w, height);
            g.drawImage(cardCountImage, left - cardCountImage.getWidth() + w, y, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Bit k is set when cards[k] is not in old. */
    private static int newCardsMask(byte[] cards, byte[] old) {
        // Compares whole card bytes, so the two decks' copies of a card count as different cards
        // here. Each card takes one bit of the int, so rows of up to 31 cards are covered.
        int mask = 0;
        for (int k = 0; k < cards.length; k++) {
            int j;
            for (j = 0; j < old.length && cards[k] != old[j]; j++)
                ;
            if (j == old.length)
                mask |= 1 << k;
        }
        return mask;
    }

    /**
     * Left x for a row of count cards: stackStartX while the row counts as fitting, otherwise
     * shifted left one spacing per extra card. On a 176 pixel screen with start 72, 32 pixel cards
     * and spacing 12, fit is 6, so a nine-card row starts at 72 - 3*12 = 36.
     */
    private int stackX(int count) {
        int fit = (screenWidth - stackStartX - cardWidth) / cardSpacing;
        if (count > fit)
            return stackStartX - (count - fit) * cardSpacing;
        return stackStartX;
    }

    /**
     * Draws one seat's strip when it is on screen. The background is blue, lighter for the seat to
     * play, and fades at the bottom; then come the border pictures, the face and the hand-size
     * counter. Seat 3 has no counter because its hand is in the bottom bar. Each laid-out row sits
     * one rowStep below the last, and every other row is shifted by half a spacing.
     */
    private void drawPlayerRow(Graphics g, int player) {
        int width = screenWidth;
        int top = scrollY + rowTops[player];
        int rowH = rowHeights[player];
        // Strips fully above the screen, or starting below the top of the bar, are skipped.
        if (top + rowH < 0 || top >= screenHeight - bottomBarHeight)
            return;
        g.setClip(0, top, width, rowH);
        int color = (player == currentPlayer) ? 0x66CCFF : 0xAAEE;
        g.setColor(color);
        g.fillRect(0, top, width, rowH - 16);
        // The lowest 16 pixels fade from the strip colour to a darker blue.
        fillGradient(g, 0, top + rowH - 16, width, 16, color, 0x88CC);
        g.setColor(0xFFFFFF);
        g.fillRect(0, top, width, 3);
        g.setColor(0xE3E3EF);
        g.fillRect(0, top + 3, width, 1);
        g.setColor(0xABABCD);
        g.fillRect(0, top + 4, width, 1);
        g.drawImage(borderLeftImage, 0, top, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerFaceImages[player], 0, top, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderRightImage, width - borderRightImage.getWidth(), top, Graphics.TOP | Graphics.LEFT);
        int countY = top + rowBaseHeight - cardCountImage.getHeight() / 2;
        if (player != 3) {
            drawCardCount(g, hands[player][0].length, cardCountImage.getWidth() - 4, countY, top + rowH);
        }
        // Loop step r draws hands[player][r+1]; rowLeft and rowRight span the row drawn below it.
        for (int r = 0; r < hands[player].length - 1; r++) {
            int rowLeft;
            int rowRight;
            if (r + 2 < hands[player].length) {
                rowLeft = stackX(hands[player][r + 2].length) + (r + 1) % 2 * cardSpacing / 2;
                rowRight = rowLeft + (hands[player][r + 2].length - 1) * cardSpacing + cardWidth;
            } else {
                rowLeft = screenWidth;
                rowRight = screenWidth;
            }
            int startX = stackX(hands[player][r + 1].length);
            int lastIdx = hands[player][r + 1].length - 1;
            int rowY = top + rowOffset + r * rowStep;
            // Rows added since the last snapshot have no copy, and -1 marks all their cards as
            // new.
            int newMask = (r + 1 >= handCopies[player].length) ? -1 : newCardsMask(hands[player][r + 1], handCopies[player][r + 1]);
            for (int c = 0; c < hands[player][r + 1].length; c++) {
                int cardX = startX + c * cardSpacing + r % 2 * cardSpacing / 2;
                int cardW = (c < lastIdx) ? cardSpacing + 1 : cardWidth;
                // A card inside the span of the next row is drawn only rowStep tall, since that
                // row is drawn over the rest. Cards outside it, and all cards of the last row, are
                // drawn at full height.
                drawCard(g, cardX, rowY, cardW, (cardX >= rowLeft && cardX + cardW <= rowRight) ? rowStep : cardHeight, true,
                        (newMask & (1 << c)) != 0, hands[player][r + 1][c]);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the orange talon strip below the seat strips. The top discard lies face up at
     * handStartX, with up to five deck cards face down beside it, each two pixels right and one
     * up, top card last.
     */
    private void drawTalon(Graphics g) {
        int width = screenWidth;
        int y = scrollY + totalHeight;
        int h = talonHeight;
        // Skipped when scrolled fully out of view.
        if (y + h < 0 || y > screenHeight - bottomBarHeight)
            return;
        g.setColor(0xEE4400);
        g.fillRect(0, y, width, h);
        g.setClip(0, y, width, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, width, 3);
        g.setColor(0xE3E3EF);
        g.fillRect(0, y + 3, width, 1);
        g.setColor(0xABABCD);
        g.fillRect(0, y + 4, width, 1);
        g.drawImage(borderLeftImage, 0, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderRightImage, width - borderRightImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
        if (discardPile.length > 0)
            drawCard(g, handStartX, y + rowOffset, cardWidth, cardHeight, true, false, discardPile[discardPile.length - 1]);
        int shown = Math.min(5, deckCards.length);
        for (int k = 0; k < shown; k++)
            drawCard(g, handStartX + 2 * cardWidth + k * 2 - 8, y + rowOffset - k, cardWidth, cardHeight, false, false,
                    deckCards[deckCards.length - shown + k]);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws seat 3's hand in the bottom bar, laid out so thirteen cards are centred; a larger hand
     * runs further right.
     */
    private void drawHand(Graphics g, int player) {
        int width = screenWidth;
        int y = screenHeight - bottomBarHeight;
        int h = bottomBarHeight;
        int x = (width - (cardWidth + 12 * cardSpacing)) / 2;
        g.setColor(0);
        g.fillRect(0, y, width, h);
        for (int c = 0; c < hands[player][0].length; c++) {
            int cardX = x + c * cardSpacing;
            int cardY = y + topMargin;
            if ((shiftMask & (1 << c)) != 0)
                cardY -= 3;
            drawCard(g, cardX, cardY, (c < hands[player][0].length - 1) ? cardSpacing + 1 : cardWidth, cardHeight, true, false,
                    hands[player][0][c]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Redraws the table into the back buffer and shows it: strips of active seats, talon, seat 3's
     * hand, and the menu bar on seat 3's turn. The overlays of renderFrame are not drawn here.
     */
    private void repaintGame() {
        if (autoPlay)
            return;
        Graphics g = getBackBufferGraphics();
        for (int p = 0; p < 4; p++)
            if (isPlayerActive(p))
                drawPlayerRow(g, p);
        drawTalon(g);
        drawHand(g, 3);
        if (currentPlayer == 3)
            g.drawImage(menuBarImage, screenWidth - menuBarImage.getWidth(), screenHeight - menuBarImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        flushScreen();
    }

    /**
     * Stacks the strips of active seats from y 0 and puts the talon after them. Each strip is tall
     * enough for its rows, plus one spare row on screens taller than 130 pixels so a new meld
     * fits. With rowOffset 10, rowStep 26 and two rows, the height is max(62, 10 + 3*26) = 88.
     */
    private void computeRowPositions() {
        int y = 0;
        int extra = (screenHeight > 130) ? 1 : 0;
        for (int p = 0; p < 4; p++)
            if (isPlayerActive(p)) {
                rowTops[p] = y;
                rowHeights[p] = Math.max(rowBaseHeight, rowOffset + (hands[p].length - 1 + extra) * rowStep);
                y += rowHeights[p];
            }
        totalHeight = y;
        talonHeight = rowBaseHeight;
        // The talon stretches to fill any space left above the bottom bar.
        if (totalHeight + talonHeight < screenHeight - bottomBarHeight)
            talonHeight = screenHeight - bottomBarHeight - totalHeight;
    }

    /** Scrolls until the row of the player (4 = talon) is visible; true when it moved. */
    private boolean scrollToRow(int player) {
        // Scrolls by halving the distance on each step and redraws after each step, so the move is
        // animated. From scrollY -100 to a strip at 20 the steps are -59, -39, -29, -24, -21, -20.
        // The +1 and the truncating division make it settle exactly.
        boolean moved = false;
        int top;
        int height;
        if (player < 4) {
            top = rowTops[player];
            height = rowHeights[player];
        } else {
            top = totalHeight;
            height = talonHeight;
        }
        int bottomLimit = screenHeight - bottomBarHeight;
        while (scrollY + top < 0) {
            scrollY = (scrollY - top + 1) / 2;
            moved = true;
            repaintGame();
        }
        // A strip reaching below the bottom bar is scrolled up, again halving each step, until its
        // bottom meets the bar.
        while (scrollY + top + height > bottomLimit) {
            scrollY = (scrollY + bottomLimit - top - height - 1) / 2;
            moved = true;
            repaintGame();
        }
        return moved;
    }

    // --- moves of the computer players ---

    private void pickUpCard(boolean fromDeck) {
        // Takes the top card of the deck or the pile into the current seat's hand through the
        // held-card slot, and marks the seat in drawFlags. lastDiscard keeps the card taken from
        // the pile, or 0 for the deck, so the ratings can punish throwing it straight back.
        drawFlags |= 1 << currentPlayer;
        if (fromDeck) {
            showMessage(currentPlayer, super.drawMessage);
            clearMessage();
            // The pile's or deck's last card goes into heldCard and is then appended to the hand
            // by dropAt.
            deckCards = takeAt(deckCards, 1000);
            lastDiscard = 0;
        } else {
            // The message names the pile's top card before it is taken, which is the card heldCard
            // then holds.
            showMessage(currentPlayer,
                    new StringBuffer().append(super.takingMessage).append(cardName(discardPile[discardPile.length - 1])).toString());
            clearMessage();
            discardPile = takeAt(discardPile, 1000);
            lastDiscard = heldCard;
        }
        hands[currentPlayer][0] = dropAt(hands[currentPlayer][0], 1000);
        repaintGame();
    }

    /**
     * Moves the given card from the current hand to the top of the pile. takeCard finds it by
     * value, so if the byte is not in the hand nothing is held and the pile stays unchanged.
     */
    private void discardCard(byte card) {
        showMessage(currentPlayer, new StringBuffer().append(super.discardingMessage).append(cardName(card)).toString());
        hands[currentPlayer][0] = takeCard(hands[currentPlayer][0], card);
        discardPile = dropAt(discardPile, 1000);
        repaintGame();
        pause(speedDelays[speedIndex] * 2);
        clearMessage();
        pause(speedDelays[speedIndex] * 2);
        // A discard counts for discardFlags only when the seat has laid rows and cards remain, so
        // going out by discarding the last card does not set it.
        if (hands[currentPlayer].length > 1 && hands[currentPlayer][0].length > 0)
            discardFlags |= 1 << currentPlayer;
    }

    /**
     * Adds an empty row for the current seat and re-lays the table first, so the strip grows and
     * is scrolled into view. Then it moves the cards into the row one at a time with a pause. A
     * card byte of 80 takes any joker from the hand.
     */
    private void applyMeld(byte[] cards, int from, int count) {
        byte[][] grown = new byte[hands[currentPlayer].length + 1][];
        for (int k = 0; k < hands[currentPlayer].length; k++)
            grown[k] = hands[currentPlayer][k];
        grown[grown.length - 1] = new byte[0];
        hands[currentPlayer] = grown;
        computeRowPositions();
        repaintGame();
        scrollToRow(currentPlayer);
        clearMessage();
        for (int k = 0; k < count; k++) {
            hands[currentPlayer][0] = takeCard(hands[currentPlayer][0], cards[from + k]);
            // Each card goes from the hand into the held slot and is dropped at the end of the
            // new, last row.
            hands[currentPlayer][hands[currentPlayer].length - 1] = dropAt(hands[currentPlayer][hands[currentPlayer].length - 1], 1000);
            repaintGame();
            pause(speedDelays[speedIndex] * 2);
        }
    }

    /**
     * Lays cards from the current hand onto row row of seat player. Mode 2 appends, mode 3 inserts
     * card k at position k so the cards form the new start in order, and mode 6 appends and then
     * sorts the row as a set. In mode 3, laying 3 and 4 before 5, 6, 7 gives 3, 4, 5, 6, 7.
     */
    private void applyMoveCards(byte mode, int player, int row, byte[] cards, int from, int count) {
        if (mode == 2) {
            // A seat number of 4 or a row beyond the seat's rows is only logged and skipped.
            if (player >= 4 || row >= hands[player].length) {
                new StringBuffer().append("anlegen |ILL|<").append(cardsText(cards, from, count))
                        .append(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!").toString();
                return;
            }
        } else if (player >= 4 || row >= hands[player].length) {
            new StringBuffer().append("anlegen |").append(cardsText(cards, from, count)).append(">|ILL|")
                    .append(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!").toString();
            return;
        }
        if (player < 4 && row < hands[player].length) {
            // Laying onto another seat counts against going out untouched in scoreGame.
            if (player != currentPlayer)
                layOffFlags |= 1 << currentPlayer;
            for (int k = 0; k < count; k++) {
                hands[currentPlayer][0] = takeCard(hands[currentPlayer][0], cards[from + k]);
                hands[player][row] = dropAt(hands[player][row], mode == 3 ? k : hands[player][row].length);
                if (mode == 6)
                    sortHand(hands[player][row], 1);
                repaintGame();
                pause(speedDelays[speedIndex] * 2);
            }
            pause(speedDelays[speedIndex] * 2);
            return;
        }
    }

    /**
     * Swaps a card from the current hand for a joker in a laid row. For a run it looks for the
     * joker standing at the card's rank; where no position matches, as in a set, it takes the
     * first joker. The joker goes into the hand slot where the card was.
     */
    private void swapJoker(byte mode, int player, int row, byte[] cards, int from) {
        int idx;
        // The rank at position 0 is the first real card's rank minus its position; a leading ace
        // counts as 1.
        for (idx = 0; idx < hands[player][row].length && suitOf(hands[player][row][idx]) == 5; idx++)
            ;
        // A row of nothing but jokers has nothing to match against and is left alone.
        if (idx == hands[player][row].length)
            return;
        int rank;
        if ((rank = rankOf(hands[player][row][idx]) - idx) == 14)
            rank = 1;
        int j;
        // Walks the positions with their ranks until a joker stands at the card's rank. For joker,
        // 5, 6 of one suit and the 4 of that suit, position 0 has rank 4 and matches.
        for (j = 0; j < hands[player][row].length && (suitOf(hands[player][row][j]) != 5 || rankOf(cards[from]) != rank); j++, rank++)
            ;
        if (j == hands[player][row].length) {
            for (j = 0; j < hands[player][row].length && suitOf(hands[player][row][j]) != 5; j++)
                ;
            if (j == hands[player][row].length)
                return;
        }
        int slot;
        // If the card is not in the hand, nothing changes.
        if ((slot = findCard(hands[currentPlayer][0], cards[from])) == -1)
            return;
        hands[currentPlayer][0][slot] = hands[player][row][j];
        hands[player][row][j] = cards[from];
        // A set is re-sorted after the swap; a run keeps its order because the card took the
        // joker's place.
        if (mode == 7)
            sortHand(hands[player][row], 1);
        repaintGame();
        pause(speedDelays[speedIndex] * 4);
    }

    /**
     * True for the same suit one rank apart, with ace and 2 counting as neighbours.
     */
    private boolean isNeighbor(byte first, byte second) {
        if (suitOf(first) == suitOf(second)) {
            if (rankOf(first) == rankOf(second) + 1 || rankOf(first) == rankOf(second) - 1)
                return true;
            if (rankOf(first) == 14 && rankOf(second) == 2)
                return true;
            if (rankOf(first) == 2 && rankOf(second) == 14)
                return true;
        }
        return false;
    }

    /**
     * Compares suit and rank through suitOf and rankOf rather than the whole byte.
     */
    private boolean sameCard(byte first, byte second) {
        if (suitOf(first) != suitOf(second))
            return false;
        if (rankOf(first) != rankOf(second))
            return false;
        return true;
    }

    /**
     * Decides whether the current seat takes the pile's top card. It always takes a joker.
     * Otherwise it never takes with three or fewer cards in hand, nor when an equal card is
     * already held. It takes the card only when it is next to a held card of the same suit, and
     * draws from the deck in every other case.
     */
    private boolean shouldTakeDiscard() {
        if (suitOf(discardPile[discardPile.length - 1]) == 5)
            return true;
        if (hands[currentPlayer][0].length <= 3)
            return false;
        for (int k = 0; k < hands[currentPlayer][0].length; k++)
            if (sameCard(hands[currentPlayer][0][k], discardPile[discardPile.length - 1]))
                return false;
        for (int k = 0; k < hands[currentPlayer][0].length; k++)
            if (isNeighbor(hands[currentPlayer][0][k], discardPile[discardPile.length - 1]))
                return true;
        return false;
    }

    /**
     * Plays an AI seat: runs the search, which also draws the card, then replays the chosen
     * sequence move by move. Each move scrolls to the affected row, and each new kind of move is
     * announced once.
     */
    private void playAiTurn() {
        int pickRow = 0;
        int pickCol = 0;
        byte prevKind = 0;
        if (!autoPlay && currentPlayer == 3)
            new StringBuffer().append("--- ai ").append(currentPlayer).append(" ----------------------------------------------").toString();
        // The hand is sorted by suit before searching.
        sortHand(hands[currentPlayer][0], 1);
        int newRows = 0;
        int rowSum = 0;
        // Counts the rows of seats up to and including this one. The search numbered all existing
        // rows 1, 2, ... seat by seat, so rows added in this turn shift the numbers of later
        // seats.
        for (int p = 0; p <= currentPlayer; p++)
            rowSum += hands[p].length - 1;
        if (playerLevels[currentPlayer] <= 3)
            aiSearch(currentPlayer);
        else
            simpleAiTurn();
        // moves is bestMoveBuffer, filled by whichever search ran.
        byte[] moves = bestMoveBuffer;
        int moveEnd = bestLength;
        if (!autoPlay && currentPlayer == 3) {
            repaintGame();
            describeMoves(bestMoveBuffer, bestLength, null);
            new StringBuffer().append("hurry_value=").append(hurryValue).toString();
            pollKey(false, -1);
        }
        // each move: kind, target row (counted over all players), card count, cards
        int at = 0;
        // at walks the records; each move has its kind in byte 0, its target meld index in byte 1
        // and its card count in byte 2.
        while (at < moveEnd) {
            // Turns the search's meld index into a seat and row. Indexes up to rowSum match
            // directly, indexes of later seats are shifted by newRows, and an index beyond every
            // row is one of this turn's new melds.
            if (moves[at + 1] != 0) {
                pickRow = 0;
                pickCol = 0;
                int seen = 1;
                for (; pickRow < 4; pickRow++) {
                    for (pickCol = 1; pickCol < hands[pickRow].length && (seen > rowSum || seen != moves[at + 1])
                            && (seen <= rowSum || seen != moves[at + 1] + newRows); pickCol++, seen++)
                        ;
                    if (pickCol != hands[pickRow].length)
                        break;
                }
                // New meld i of the search has index rows+1+i, while seen ends at rows+newRows+1.
                // pickCol is therefore length + i - newRows, the i-th row appended this turn.
                if (pickRow == 4) {
                    pickRow = currentPlayer;
                    pickCol = hands[pickRow].length + moves[at + 1] - seen;
                }
                // Scroll to the target seat and pause briefly so the move can be followed.
                if (scrollToRow(pickRow))
                    pause(speedDelays[speedIndex] * 2);
            }
            switch (moves[at]) {
            case 1:
                if (scrollToRow(currentPlayer))
                    pause(speedDelays[speedIndex] * 2);
                // Announced only when the kind differs from the previous move.
                if (prevKind != moves[at]) {
                    showMessage(currentPlayer, super.meldingLabel);
                    clearMessage();
                }
                // Kind 1 lays a new meld from the cards after the header.
                applyMeld(moves, at + 3, moves[at + 2]);
                newRows++;
                // Only seat 3, played this way under autoPlay, records that it has opened.
                if (currentPlayer == 3)
                    hasOpened = true;
                break;
            // Kinds 2, 3 and 6 lay off and share one announcement; kinds 4 and 7 swap jokers and
            // share another.
            case 2:
                if (prevKind != 2 && prevKind != 3 && prevKind != 6) {
                    showMessage(currentPlayer, super.layingOffLabel);
                    clearMessage();
                }
                applyMoveCards(moves[at], pickRow, pickCol, moves, at + 3, moves[at + 2]);
                break;
            case 3:
                if (prevKind != 2 && prevKind != 3 && prevKind != 6) {
                    showMessage(currentPlayer, super.layingOffLabel);
                    clearMessage();
                }
                applyMoveCards(moves[at], pickRow, pickCol, moves, at + 3, moves[at + 2]);
                break;
            case 4:
                if (prevKind != 4 && prevKind != 7) {
                    showMessage(currentPlayer, super.swappingJokerLabel);
                    clearMessage();
                }
                swapJoker(moves[at], pickRow, pickCol, moves, at + 3);
                break;
            case 5:
                if (scrollToRow(currentPlayer))
                    pause(speedDelays[speedIndex] * 2);
                // Kind 5 discards its single card; the search always puts it last.
                discardCard(moves[at + 3]);
                break;
            case 6:
                if (prevKind != 2 && prevKind != 3 && prevKind != 6) {
                    showMessage(currentPlayer, super.layingOffLabel);
                    clearMessage();
                }
                applyMoveCards(moves[at], pickRow, pickCol, moves, at + 3, moves[at + 2]);
                break;
            case 7:
                if (prevKind != 4 && prevKind != 7) {
                    showMessage(currentPlayer, super.swappingJokerLabel);
                    clearMessage();
                }
                swapJoker(moves[at], pickRow, pickCol, moves, at + 3);
                break;
            default:
                break;
            }
            prevKind = moves[at];
            // Skips the three header bytes and the cards.
            at = at + (3 + moves[at + 2]);
        }
    }

    /**
     * Log text for an encoded meld. A run lists its ranks from low to high, writing JJ where a
     * joker stands; a set lists its suits, then JJ if it holds a joker.
     */
    private static String describeMeldInfo(int meld) {
        String prefix = "";
        String text;
        // A zero top nibble marks a run.
        if (meld >> 28 == 0) {
            text = new StringBuffer().append(prefix).append("|").toString();
            for (int r = meld >> 20 & 0xF; r <= (meld >> 16 & 0xF); r++) {
                if ((meld & (1 << r)) == 0)
                    text = new StringBuffer().append(text).append(suitCodes[meld >> 24 & 0xF]).append(rankCodes[r]).append("|").toString();
                else
                    text = new StringBuffer().append(text).append("JJ|").toString();
            }
        } else {
            text = new StringBuffer().append(prefix).append("|").toString();
            int s;
            for (s = 0; s < 4; s++) {
                if ((meld & (1 << s)) != 0)
                    text = new StringBuffer().append(text).append(suitCodes[s + 1]).append(rankCodes[meld >> 24 & 0xF]).append("|")
                            .toString();
            }
            // The loop leaves s at 4, so this tests bit 4, the set's joker.
            if ((meld & (1 << s)) != 0)
                text = new StringBuffer().append(text).append("JJ|").toString();
        }
        return text;
    }

    private int encodeMeld(byte[] cards) {
        return encodeMeld(cards, 0, cards.length);
    }

    /**
     * Packs a laid out row into an int. Runs: bits 24-27 suit, 20-23 lowest rank,
     * 16-19 highest rank, bit r set where a joker stands for rank r. Sets: bit 28,
     * bits 24-27 rank, bits 0-3 the suits present, bit 4 a joker.
     */
    private int encodeMeld(byte[] cards, int from, int count) {
        int first;
        for (first = from; first < from + count && suitOf(cards[first]) == 5; first++)
            ;
        int second;
        for (second = first + 1; second < from + count && suitOf(cards[second]) == 5; second++)
            ;
        if (first < from + count && second < from + count) {
            int info;
            if (suitOf(cards[first]) == suitOf(cards[second])) {
                int low;
                if ((low = rankOf(cards[first]) - (first - from)) == 14)
                    low = 1;
                info = 0 | suitOf(cards[first]) << 24 | low << 20 | (low + count - 1) << 16;
                for (int k = 0; k < count; k++)
                    if (suitOf(cards[from + k]) == 5)
                        info |= 1 << (low + k);
            } else {
                info = 0x10000000 | rankOf(cards[first]) << 24;
                for (int k = 0; k < count; k++)
                    info |= 1 << (suitOf(cards[from + k]) - 1);
            }
            return info;
        }
        return 0;
    }

    private String describeMoves(byte[] moves, int end, int[] melds) {
        String result = "";
        int at = 0;
        while (at < end) {
            if (moves[at] == 1) {
                result = new StringBuffer().append(result).append(" aus ").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                at = at + (3 + moves[at + 2]);
            } else if (moves[at] == 2) {
                result = new StringBuffer().append(result).append(" ran ").toString();
                if (melds != null)
                    result = new StringBuffer().append(result).append(describeMeldInfo(melds[moves[at + 1]])).append("+").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                at = at + (3 + moves[at + 2]);
            } else if (moves[at] == 3) {
                result = new StringBuffer().append(result).append(" lan ").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                if (melds != null)
                    result = new StringBuffer().append(result).append("+").append(describeMeldInfo(melds[moves[at + 1]])).toString();
                at = at + (3 + moves[at + 2]);
            } else if (moves[at] == 4) {
                result = new StringBuffer().append(result).append(" chg ").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                if (melds != null)
                    result = new StringBuffer().append(result).append("x").append(describeMeldInfo(melds[moves[at + 1]])).toString();
                at = at + (3 + moves[at + 2]);
            } else if (moves[at] == 5) {
                result = new StringBuffer().append(result).append(" abl ").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                at = at + (3 + moves[at + 2]);
            } else if (moves[at] == 6) {
                result = new StringBuffer().append(result).append(" san ").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                if (melds != null)
                    result = new StringBuffer().append(result).append("+").append(describeMeldInfo(melds[moves[at + 1]])).toString();
                at = at + (3 + moves[at + 2]);
            } else if (moves[at] == 7) {
                result = new StringBuffer().append(result).append(" shg ").toString();
                result = new StringBuffer().append(result).append("|").toString();
                for (int k = 0; k < moves[at + 2]; k++)
                    result = new StringBuffer().append(result).append(cardText(moves[at + 3 + k])).append("|").toString();
                if (melds != null)
                    result = new StringBuffer().append(result).append("x").append(describeMeldInfo(melds[moves[at + 1]])).toString();
                at = at + (3 + moves[at + 2]);
            }
        }
        return result;
    }

    /** 1 when the card can take the place of a joker in the meld. */
    private int canReplaceJoker(byte card, int meld) {
        if (meld >> 28 == 0) {
            if (((meld >> 24) & 0xF) == suitOf(card) && (meld & (1 << rankOf(card))) != 0)
                return 1;
        } else if (rankOf(card) == ((meld >> 24) & 0xF) && (meld & (1 << (suitOf(card) - 1))) == 0
                && ((meld | (1 << (suitOf(card) - 1))) & 0xF) == 15 && (meld & 0x10) != 0) {
            return 1;
        }
        return 0;
    }

    /** 2 when the card can be laid off at the meld, 1 when it is one rank away. */
    private int meldHint(byte card, int meld) {
        if (meld >> 28 == 0) {
            if (((meld >> 24) & 0xF) == suitOf(card)) {
                byte low = (byte) ((meld >> 20) & 0xF);
                byte high = (byte) ((meld >> 16) & 0xF);
                byte rank;
                if ((rank = rankOf(card)) == low - 1 || rank == high + 1)
                    return 2;
                if (rank == low - 2 || rank == high + 2)
                    return 1;
                if (rank == 14) {
                    if (low == 2)
                        return 2;
                    if (low == 3)
                        return 1;
                }
            }
        } else if (rankOf(card) == ((meld >> 24) & 0xF) && (meld & (1 << (suitOf(card) - 1))) == 0
                && (((meld | (1 << (suitOf(card) - 1))) & 0xF) != 15 || (meld & 0x10) == 0)) {
            return 2;
        }
        return 0;
    }

    private int evaluateHand(byte[] cards, byte jokers) {
        int[] counts = new int[cards.length];
        int[] suitMasks = new int[5];
        evalCount++;
        int cardTotal = 0;
        for (int k = 0; k < cards.length; k++) {
            if (cards[k] != 0) {
                suitMasks[suitOf(cards[k])] |= 1 << rankOf(cards[k]);
                if (rankOf(cards[k]) == 14)
                    suitMasks[suitOf(cards[k])] |= 2;
                else if (rankOf(cards[k]) == 2)
                    suitMasks[suitOf(cards[k])] |= 32768;
                else if (rankOf(cards[k]) == 3)
                    suitMasks[suitOf(cards[k])] |= 65536;
                cardTotal++;
            }
        }
        int base;
        if (cardTotal == 0)
            base = 10000;
        else
            base = (14 - cardTotal - jokers) * 5 + jokers * 20;
        for (int k = 0; k < cards.length; k++) {
            if (cards[k] != 0) {
                byte suit = suitOf(cards[k]);
                byte rank = rankOf(cards[k]);
                if ((suitMasks[suit] & (1 << (rank - 1))) != 0)
                    counts[k] += 4;
                if ((suitMasks[suit] & (1 << (rank + 1))) != 0)
                    counts[k] += 4;
                if ((suitMasks[suit] & (1 << (rank - 2))) != 0)
                    counts[k] += 2;
                if ((suitMasks[suit] & (1 << (rank + 2))) != 0)
                    counts[k] += 2;
                int sameRankCount = (suitMasks[1] & (1 << rank)) != 0 ? 1 : 0;
                if ((suitMasks[2] & (1 << rank)) != 0)
                    sameRankCount++;
                if ((suitMasks[3] & (1 << rank)) != 0)
                    sameRankCount++;
                if ((suitMasks[4] & (1 << rank)) != 0)
                    sameRankCount++;
                counts[k] += (sameRankCount - 1) * 4;
            }
        }
        int total = 0;
        for (int k = 0; k < cards.length; k++)
            total += counts[k];
        return 3 * base + total;
    }

    /**
     * Plays one move into the work buffer, searches on (or rates the result when the
     * move is a discard) and takes the move back.
     */
    private void tryMove(byte mode, byte flags, short score, byte[] hand, byte budget, byte minBudget, int[] meldInfo, byte depth,
            byte kind, byte fromIdx, byte[] path, byte pathStart, byte count) {
        workBuffer[workPos++] = kind;
        workBuffer[workPos++] = fromIdx;
        workBuffer[workPos++] = count;
        for (byte k = 0; k < count; k++) {
            if (path[pathStart + k] != 80) {
                workBuffer[workPos++] = hand[path[pathStart + k]];
                hand[path[pathStart + k]] = 0;
            } else {
                workBuffer[workPos++] = 80;
            }
        }
        int saved = meldInfo[fromIdx];
        switch (kind) {
        case 1:
            if (score < targetScore)
                score += rowPointsRange(workBuffer, workPos - count, count);
            meldInfo[depth++] = encodeMeld(workBuffer, workPos - count, count);
            break;
        case 2: {
            byte rankBase = (byte) (((meldInfo[fromIdx] >> 16) & 0xF) + 1);
            for (byte m = 0; m < count; m++)
                if (suitOf(workBuffer[workPos - count + m]) == 5)
                    meldInfo[fromIdx] |= 1 << (rankBase + m);
            meldInfo[fromIdx] = meldInfo[fromIdx] & ~0xF0000 | (((meldInfo[fromIdx] & 0xF0000) >> 16) + count) << 16;
            break;
        }
        case 3: {
            byte rankBase = (byte) (((meldInfo[fromIdx] >> 20) & 0xF) - count);
            for (byte m = 0; m < count; m++)
                if (suitOf(workBuffer[workPos - count + m]) == 5)
                    meldInfo[fromIdx] |= 1 << (rankBase + m);
            meldInfo[fromIdx] = meldInfo[fromIdx] & ~0xF00000 | rankBase << 20;
            break;
        }
        case 4:
            meldInfo[fromIdx] ^= 1 << rankOf(workBuffer[workPos - count]);
            break;
        case 6:
            meldInfo[fromIdx] |= 1 << (suitOf(workBuffer[workPos - count]) - 1);
            break;
        case 7:
            meldInfo[fromIdx] |= 1 << (suitOf(workBuffer[workPos - count]) - 1);
            meldInfo[fromIdx] ^= 16;
            break;
        default:
            break;
        }
        if (kind != 5) {
            searchMoves((byte) (mode + 1), flags, score, hand, budget, minBudget, meldInfo, depth);
        } else if (minBudget == 0) {
            int estimate;
            if (playerLevels[currentPlayer] != 2 && playerLevels[currentPlayer] != 3) {
                estimate = evaluateHand(hand, budget);
            } else {
                if (playerLevels[currentPlayer] == 2)
                    evaluateLevel2(flags, hand, budget, meldInfo, depth);
                else
                    evaluateLevel3(flags, hand, budget, meldInfo, depth);
                estimate = isBetterMove() ? bestScore + 1 : bestScore;
            }
            if (estimate > bestScore) {
                bestRank = rommeRank;
                bestValue = valuePoints;
                bestCardPoints = cardPoints;
                bestPips = pipSum;
                for (byte z = 0; z < workPos; z++)
                    bestMoveBuffer[z] = workBuffer[z];
                bestLength = workPos;
                bestScore = estimate;
            }
        }
        meldInfo[fromIdx] = saved;
        for (byte k = (byte) (count - 1); k >= 0; k--) {
            if (workBuffer[workPos - 1] != 80)
                hand[path[pathStart + k]] = workBuffer[--workPos];
            else
                workPos--;
        }
        workPos -= 3;
    }

    private void tryRunMeld(byte mode, byte flags, short score, byte[] hand, byte budget, byte minBudget, int[] meldInfo, byte depth,
            byte[] path, byte count) {
        tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 1, (byte) 0, path, (byte) 1, (byte) (count - 1));
    }

    private void tryExtendRuns(byte mode, byte flags, short score, byte[] hand, byte budget, byte minBudget, int[] meldInfo,
            byte depth, byte[] path, byte count, byte suit, byte start) {
        for (byte m = 1; m < depth; m++) {
            if (meldInfo[m] >> 28 == 0 && ((meldInfo[m] >> 24) & 0xF) == suit) {
                byte low = (byte) ((meldInfo[m] >> 20) & 0xF);
                byte high = (byte) ((meldInfo[m] >> 16) & 0xF);
                byte offset = (byte) (high + 1 - start + 1);
                if (offset >= 1 && offset < count) {
                    tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 2, m, path, offset,
                            (byte) (count - offset));
                } else if (offset == 0 && budget > 0 && (meldInfo[m] & (1 << high)) == 0) {
                    path[0] = 80;
                    tryMove(mode, flags, score, hand, (byte) (budget - 1), (byte) Math.max(minBudget - 1, 0), meldInfo, depth, (byte) 2,
                            m, path, offset, (byte) (count - offset));
                }
                byte length = (byte) (low - 1 - start + 1);
                if (length >= 1 && length < count) {
                    tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 3, m, path, (byte) 1, length);
                } else if (length == count && budget > 0 && (meldInfo[m] & (1 << low)) == 0) {
                    path[length] = 80;
                    tryMove(mode, flags, score, hand, (byte) (budget - 1), (byte) Math.max(minBudget - 1, 0), meldInfo, depth, (byte) 3,
                            m, path, (byte) 1, length);
                }
            }
        }
    }

    private void tryJokerSwaps(byte mode, byte flags, short score, byte[] hand, byte budget, byte minBudget, int[] meldInfo,
            byte depth, byte[] path, byte count, byte suit) {
        for (byte m = 1; m < depth; m++)
            if (meldInfo[m] >> 28 == 0 && ((meldInfo[m] >> 24) & 0xF) == suit && (meldInfo[m] & 0xFFFF) != 0) {
                for (byte p = 1; p < count; p++)
                    if (path[p] != 80 && (meldInfo[m] & (1 << rankOf(hand[path[p]]))) != 0)
                        tryMove(mode, flags, score, hand, (byte) (budget + 1), (byte) (minBudget + 1), meldInfo, depth, (byte) 4, m, path,
                                p, (byte) 1);
            }
    }

    private void tryDiscard(byte mode, byte flags, short score, byte[] hand, byte budget, byte minBudget, int[] meldInfo, byte depth,
            byte[] path) {
        tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 5, (byte) 0, path, (byte) 0, (byte) 1);
    }

    private void searchMoves(byte mode, byte flags, short score, byte[] hand, byte budget, byte minBudget, int[] meldInfo, byte depth) {
        byte[] path = new byte[1 + hand.length + budget + 1];
        searchCalls++;
        totalSearchCalls++;
        long now = System.currentTimeMillis();
        if (!hurryShown && now - searchStart > 2000L) {
            hurryShown = true;
            showMessage(currentPlayer, super.wellMessage);
        }
        if (now - searchStart > 5000L && bestScore != -10000000)
            return;
        // sets of three or four cards of one rank
        for (path[0] = 0; path[0] < hand.length; path[0]++) {
            if (hand[path[0]] != 0) {
                for (path[1] = (byte) (path[0] + 1); path[1] < hand.length; path[1]++) {
                    if (hand[path[1]] != 0 && rankOf(hand[path[1]]) == rankOf(hand[path[0]])
                            && suitOf(hand[path[1]]) != suitOf(hand[path[0]])) {
                        for (path[2] = (byte) (path[1] + 1); path[2] < hand.length; path[2]++) {
                            if (hand[path[2]] != 0 && rankOf(hand[path[2]]) == rankOf(hand[path[1]])
                                    && suitOf(hand[path[2]]) != suitOf(hand[path[1]])) {
                                for (path[3] = (byte) (path[2] + 1); path[3] < hand.length; path[3]++) {
                                    if (hand[path[3]] != 0 && rankOf(hand[path[3]]) == rankOf(hand[path[2]])
                                            && suitOf(hand[path[3]]) != suitOf(hand[path[2]]))
                                        tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 1, (byte) 0, path,
                                                (byte) 0, (byte) 4);
                                }
                                tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 1, (byte) 0, path, (byte) 0,
                                        (byte) 3);
                                if (budget > 0) {
                                    path[3] = 80;
                                    tryMove(mode, flags, score, hand, (byte) (budget - 1), (byte) Math.max(0, minBudget - 1), meldInfo,
                                            depth, (byte) 1, (byte) 0, path, (byte) 0, (byte) 4);
                                }
                            }
                        }
                        if (budget > 0) {
                            path[2] = 80;
                            tryMove(mode, flags, score, hand, (byte) (budget - 1), (byte) Math.max(0, minBudget - 1), meldInfo, depth,
                                    (byte) 1, (byte) 0, path, (byte) 0, (byte) 3);
                        }
                    }
                }
            }
        }
        // lay off at sets
        if (score >= targetScore) {
            for (byte m = 1; m < depth; m++) {
                if (meldInfo[m] >> 28 != 0) {
                    for (byte c = 0; c < hand.length; c++) {
                        if (hand[c] != 0 && rankOf(hand[c]) == ((meldInfo[m] >> 24) & 0xF)
                                && (meldInfo[m] & (1 << (suitOf(hand[c]) - 1))) == 0) {
                            if (((meldInfo[m] | (1 << (suitOf(hand[c]) - 1))) & 0xF) == 15 && (meldInfo[m] & 0x10) != 0) {
                                path[0] = c;
                                tryMove(mode, flags, score, hand, (byte) (budget + 1), (byte) (minBudget + 1), meldInfo, depth,
                                        (byte) 7, m, path, (byte) 0, (byte) 1);
                            } else {
                                path[0] = c;
                                tryMove(mode, flags, score, hand, budget, minBudget, meldInfo, depth, (byte) 6, m, path, (byte) 0,
                                        (byte) 1);
                            }
                        }
                    }
                }
            }
        }
        // runs of one suit; 111 marks that no ace is being used as the low end
        byte runEnd;
        byte next;
        for (byte start = 0; start < hand.length; start = runEnd == 111 ? next : (byte) (runEnd + 1)) {
            if (hand[start] != 0) {
                byte jokersUsed = 0;
                path[0] = 0;
                byte rank = rankOf(hand[start]);
                byte suit = suitOf(hand[start]);
                byte pos;
                byte first;
                if (rank == 14) {
                    if (start < hand.length - 1 && suitOf(hand[start + 1]) == suit && rankOf(hand[start + 1]) == rank)
                        start++;
                    runEnd = start;
                    for (; start >= 0 && (suitOf(hand[start]) == suit || hand[start] == 0); start--)
                        ;
                    rank = 1;
                    pos = 2;
                    first = runEnd;
                } else {
                    runEnd = 111;
                    pos = 2;
                    first = start;
                }
                path[1] = first;
                byte prev = start;
                while (true) {
                    next = (byte) (prev + 1);
                    rank++;
                    if (next >= hand.length || next >= runEnd)
                        break;
                    if (hand[next] == 0) {
                        rank = (byte) (rank - 1);
                    } else {
                        if (suitOf(hand[next]) != suit)
                            break;
                        if (rankOf(hand[next]) == rank) {
                            path[pos++] = next;
                        } else if (rankOf(hand[next]) == rank - 1) {
                            rank = (byte) (rank - 1);
                        } else {
                            if (rankOf(hand[next]) != rank + 1 || jokersUsed >= budget)
                                break;
                            path[pos++] = 80;
                            jokersUsed++;
                            path[pos++] = next;
                            rank = (byte) (rank + 1);
                        }
                    }
                    prev = next;
                }
                if (pos > 3)
                    tryRunMeld(mode, flags, score, hand, (byte) (budget - jokersUsed), (byte) Math.max(0, minBudget - jokersUsed),
                            meldInfo, depth, path, pos);
                if (pos == 3 && budget > 0 && jokersUsed == 0 && (flags & 1) == 0) {
                    if (rankOf(hand[path[2]]) == 14) {
                        path[0] = 80;
                        tryMove(mode, (byte) (flags | 1), score, hand, (byte) (budget - jokersUsed - 1),
                                (byte) Math.max(0, minBudget - jokersUsed - 1), meldInfo, depth, (byte) 1, (byte) 0, path, (byte) 0, pos);
                    } else {
                        path[3] = 80;
                        tryMove(mode, (byte) (flags | 1), score, hand, (byte) (budget - jokersUsed - 1),
                                (byte) Math.max(0, minBudget - jokersUsed - 1), meldInfo, depth, (byte) 1, (byte) 0, path, (byte) 1, pos);
                    }
                }
                if (score >= targetScore && pos > 1)
                    tryExtendRuns(mode, flags, score, hand, (byte) (budget - jokersUsed), (byte) Math.max(0, minBudget - jokersUsed),
                            meldInfo, depth, path, pos, suit, (byte) (rank - pos + 1));
                if (score >= targetScore && pos > 1)
                    tryJokerSwaps(mode, flags, score, hand, budget, minBudget, meldInfo, depth, path, pos, suit);
                if (pos <= 1)
                    new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!MOVEPOS=").append(pos).append("<=1 !!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                            .toString();
            } else {
                runEnd = 111;
                next = (byte) (start + 1);
            }
        }
        // add a joker at either end of a run
        if (score >= targetScore && budget > 0 && (flags & 1) == 0) {
            path[0] = 80;
            for (byte m = 1; m < depth; m++) {
                if (meldInfo[m] >> 28 == 0) {
                    byte low = (byte) ((meldInfo[m] >> 20) & 0xF);
                    byte high = (byte) ((meldInfo[m] >> 16) & 0xF);
                    byte jokers = 0;
                    for (byte r = 1; r <= 14; r++)
                        if ((meldInfo[m] & (1 << r)) != 0)
                            jokers++;
                    if (high - low + 1 - jokers > jokers + 1) {
                        if (low > 1 && (meldInfo[m] & (1 << low)) == 0)
                            tryMove(mode, (byte) (budget - 1 > 0 ? flags : (flags | 1)), score, hand, (byte) (budget - 1),
                                    (byte) Math.max(0, minBudget - 1), meldInfo, depth, (byte) 3, m, path, (byte) 0, (byte) 1);
                        if (high < 14 && (meldInfo[m] & (1 << high)) == 0)
                            tryMove(mode, (byte) (budget - 1 > 0 ? flags : (flags | 1)), score, hand, (byte) (budget - 1),
                                    (byte) Math.max(0, minBudget - 1), meldInfo, depth, (byte) 2, m, path, (byte) 0, (byte) 1);
                    }
                }
            }
        }
        // finish the turn with a discard
        if (mode == 0 || score >= targetScore) {
            for (byte c = 0; c < hand.length; c++) {
                if (hand[c] != 0) {
                    path[0] = c;
                    tryDiscard(mode, flags, score, hand, budget, minBudget, meldInfo, depth, path);
                }
            }
        }
    }

    private void aiSearch(int player) {
        bestRank = -1;
        bestLength = 0;
        bestScore = -10000000;
        workPos = 0;
        searchCalls = 0;
        evalCount = 0;
        searchStart = System.currentTimeMillis();
        hurryShown = false;
        short score = (short) meldPoints(player);
        hurryValue = hurryValueFor(player);
        pickUpCard(!shouldTakeDiscard());
        sortHand(hands[currentPlayer][0], 1);
        byte jokers = 0;
        for (int k = 0; k < hands[player][0].length; k++) {
            if (suitOf(hands[player][0][k]) == 5)
                jokers++;
        }
        byte[] cards = new byte[hands[player][0].length - jokers];
        int n = 0;
        for (int k = 0; k < hands[player][0].length; k++) {
            if (suitOf(hands[player][0][k]) != 5)
                cards[n++] = hands[player][0][k];
        }
        sortHand(cards, 1);
        byte rows = 1;
        for (int p = 0; p < 4; p++)
            rows += hands[p].length - 1;
        int[] melds = new int[rows + cards.length];
        byte meldCount = 1;
        for (int p = 0; p < 4; p++)
            for (int r = 1; r < hands[p].length; r++)
                melds[meldCount++] = encodeMeld(hands[p][r]);
        searchMoves((byte) 0, (byte) 0, score, cards, jokers, (byte) 0, melds, meldCount);
    }

    // --- the human player's turn ---

    private void saveState() {
        int pos = 0;
        int size = 5 + pendingCards.length + 1 + discardPile.length + 1 + deckCards.length + 2;
        for (int p = 0; p < 4; p++)
            for (int r = 0; r < hands[p].length; r++)
                size += 1 + hands[p][r].length;
        savedState = new byte[size * 2];
        savedState[pos++] = 4;
        for (int p = 0; p < 4; p++) {
            savedState[pos++] = (byte) hands[p].length;
            for (int r = 0; r < hands[p].length; r++) {
                if (p == 3 && r == 0)
                    savedState[pos++] = (byte) (hands[p][r].length + pendingCards.length);
                else
                    savedState[pos++] = (byte) hands[p][r].length;
                for (int c = 0; c < hands[p][r].length; c++)
                    savedState[pos++] = hands[p][r][c];
                if (p == 3 && r == 0) {
                    for (int c = 0; c < pendingCards.length; c++)
                        savedState[pos++] = pendingCards[c];
                }
            }
        }
        savedState[pos++] = (byte) discardPile.length;
        for (int k = 0; k < discardPile.length; k++)
            savedState[pos++] = discardPile[k];
        savedState[pos++] = (byte) deckCards.length;
        for (int k = 0; k < deckCards.length; k++)
            savedState[pos++] = deckCards[k];
        savedState[pos++] = (byte) (hasDrawn ? 1 : 0);
        savedState[pos++] = (byte) (drewThisGame ? 1 : 0);
        savedState[pos] = (byte) (hasOpened ? 1 : 0);
    }

    private void restoreState() {
        int pos = 0;
        if (savedState == null)
            return;
        pos++;
        hands = new byte[4][][];
        for (int p = 0; p < 4; p++) {
            byte rows = savedState[pos++];
            hands[p] = new byte[rows][];
            for (int r = 0; r < hands[p].length; r++) {
                byte length = savedState[pos++];
                hands[p][r] = new byte[length];
                for (int c = 0; c < hands[p][r].length; c++)
                    hands[p][r][c] = savedState[pos++];
            }
        }
        discardPile = new byte[savedState[pos++]];
        for (int k = 0; k < discardPile.length; k++)
            discardPile[k] = savedState[pos++];
        deckCards = new byte[savedState[pos++]];
        for (int k = 0; k < deckCards.length; k++)
            deckCards[k] = savedState[pos++];
        hasDrawn = savedState[pos++] != 0;
        drewThisGame = savedState[pos++] != 0;
        hasOpened = savedState[pos] != 0;
        swappedJokers = 0;
        pendingCards = new byte[0];
        rowIndex = 0;
        if (!hasDrawn) {
            cursorArea = 4;
            cursorIndex = 1;
        } else {
            cursorArea = 3;
            cursorIndex = hands[3][0].length - 1;
        }
    }

    private void addMeldRow(int player, byte[] cards) {
        showMessage(player, super.meldingLabel);
        clearMessage();
        if (isSet(cards))
            sortHand(cards, 1);
        byte[][] grown = new byte[hands[player].length + 1][];
        for (int k = 0; k < hands[player].length; k++)
            grown[k] = hands[player][k];
        hands[player] = grown;
        if (player == 3) {
            for (int k = 0; k < cards.length && swappedJokers > 0; k++) {
                if (suitOf(cards[k]) == 5)
                    swappedJokers--;
            }
            hands[player][hands[player].length - 1] = cards;
            computeRowPositions();
            if (!hasOpened && meldPoints(3) >= targetScore) {
                hasOpened = true;
                return;
            }
        } else {
            for (int k = 0; k < cards.length + 1; k++) {
                hands[player][hands[player].length - 1] = new byte[k];
                for (int c = 0; c < k; c++)
                    hands[player][hands[player].length - 1][c] = cards[c];
                computeRowPositions();
                repaintGame();
                pause(speedDelays[speedIndex] * 2);
            }
        }
    }

    private boolean tryJokerExchange(int player, int row) {
        if (pendingCards.length != 1)
            return false;
        if (suitOf(pendingCards[0]) == 5)
            return false;
        if (isSet(hands[player][row]) && hands[player][row].length < 4)
            return false;
        for (int k = 0; k < hands[player][row].length; k++) {
            if (suitOf(hands[player][row][k]) == 5) {
                byte card = pendingCards[0];
                pendingCards[0] = hands[player][row][k];
                hands[player][row][k] = card;
                if (isSet(hands[player][row]) || isRun(hands[player][row])) {
                    swappedJokers++;
                    return true;
                }
                byte back = pendingCards[0];
                pendingCards[0] = hands[player][row][k];
                hands[player][row][k] = back;
            }
        }
        return false;
    }

    /** Lays the picked cards off before (side 0) or after the row. */
    private boolean tryLayOff(int player, int row, int side) {
        byte[] merged = new byte[pendingCards.length + hands[player][row].length];
        if (side == 0) {
            for (int k = 0; k < pendingCards.length; k++)
                merged[k] = pendingCards[k];
            for (int k = 0; k < hands[player][row].length; k++)
                merged[pendingCards.length + k] = hands[player][row][k];
        } else {
            for (int k = 0; k < hands[player][row].length; k++)
                merged[k] = hands[player][row][k];
            for (int k = 0; k < pendingCards.length; k++)
                merged[hands[player][row].length + k] = pendingCards[k];
        }
        if (!isSet(merged) && !isRun(merged))
            return false;
        for (int k = 0; k < pendingCards.length && swappedJokers > 0; k++) {
            if (suitOf(pendingCards[k]) == 5)
                swappedJokers--;
        }
        pendingCards = new byte[0];
        hands[player][row] = merged;
        if (player != currentPlayer)
            layOffFlags |= 1 << currentPlayer;
        if (player == 3 && !hasOpened && meldPoints(3) >= targetScore)
            hasOpened = true;
        return true;
    }

    private void pickCardFromHand() {
        byte[] grown = new byte[pendingCards.length + 1];
        int k;
        for (k = 0; k < pendingCards.length; k++)
            grown[k] = pendingCards[k];
        grown[k] = hands[3][0][cursorIndex];
        pendingCards = grown;
        byte[] rest = new byte[hands[3][0].length - 1];
        for (int c = 0; c < cursorIndex; c++)
            rest[c] = hands[3][0][c];
        for (int c = cursorIndex + 1; c < hands[3][0].length; c++)
            rest[c - 1] = hands[3][0][c];
        hands[3][0] = rest;
    }

    /** Index of the card (80 matches any joker), or -1. */
    private int findCard(byte[] cards, byte card) {
        for (int k = 0; k < cards.length; k++)
            if (cards[k] == card || (card == 80 && suitOf(cards[k]) == 5))
                return k;
        return -1;
    }

    private static byte[] copyBytes(byte[] cards) {
        byte[] copy = new byte[cards.length];
        for (int k = 0; k < cards.length; k++)
            copy[k] = cards[k];
        return copy;
    }

    private byte[] takeCard(byte[] cards, byte card) {
        for (int k = 0; k < cards.length; k++)
            if (cards[k] == card || (card == 80 && suitOf(cards[k]) == 5))
                return takeAt(cards, k);
        new StringBuffer().append("!!! takecard !!! ").append(cardText(card)).append(" != ").append(cardsText(cards)).toString();
        return cards;
    }

    /** Removes the card at the index (1000 = last) and holds it for dropAt. */
    private byte[] takeAt(byte[] cards, int index) {
        if (cardTaken)
            return cards;
        if (cards == null)
            return cards;
        if (index == 1000)
            index = cards.length - 1;
        if (index < 0) {
            new StringBuffer().append("index ").append(index).append(" to small in _take_!!!").toString();
            return cards;
        }
        if (index >= cards.length) {
            new StringBuffer().append("index ").append(index).append(">=").append(cards.length).append(" in _take_!!!").toString();
            return cards;
        }
        cardTaken = true;
        heldCard = cards[index];
        byte[] rest = new byte[cards.length - 1];
        for (int k = 0; k < index; k++)
            rest[k] = cards[k];
        for (int k = index + 1; k < cards.length; k++)
            rest[k - 1] = cards[k];
        return rest;
    }

    /** Inserts the held card at the index (1000 = at the end). */
    private byte[] dropAt(byte[] cards, int index) {
        if (!cardTaken)
            return cards;
        if (cards == null)
            cards = new byte[0];
        if (index == 1000)
            index = cards.length;
        if (index < 0) {
            new StringBuffer().append("index ").append(index).append(" to small in _drop_!!!").toString();
            return cards;
        }
        if (index > cards.length) {
            new StringBuffer().append("index ").append(index).append(">").append(cards.length).append(" in _drop_!!!").toString();
            return cards;
        }
        byte[] grown = new byte[cards.length + 1];
        for (int k = 0; k < index; k++)
            grown[k] = cards[k];
        grown[index] = heldCard;
        cardTaken = false;
        for (int k = index; k < cards.length; k++)
            grown[k + 1] = cards[k];
        return grown;
    }

    private void putBackPending() {
        cursorIndex++;
        byte[] merged = new byte[hands[3][0].length + pendingCards.length];
        int pos = 0;
        for (int k = 0; k < cursorIndex; k++)
            merged[pos++] = hands[3][0][k];
        for (int k = 0; k < pendingCards.length; k++)
            merged[pos++] = pendingCards[k];
        int end = pos;
        for (int k = cursorIndex; k < hands[3][0].length; k++)
            merged[pos++] = hands[3][0][k];
        pendingCards = new byte[0];
        hands[3][0] = merged;
        cursorIndex = end - 1;
    }

    private void discardPending() {
        if (pendingCards.length != 1)
            return;
        byte[] grown = new byte[discardPile.length + 1];
        for (int k = 0; k < grown.length - 1; k++)
            grown[k] = discardPile[k];
        grown[grown.length - 1] = pendingCards[0];
        discardPile = grown;
        pendingCards = new byte[0];
        if (hands[currentPlayer].length > 1 && hands[currentPlayer][0].length > 0)
            discardFlags |= 1 << currentPlayer;
    }

    private int compareCards(byte first, byte second, int mode) {
        switch (mode) {
        case 1:
            if (suitOf(first) != suitOf(second))
                return suitOf(first) - suitOf(second);
            if (rankOf(first) != rankOf(second))
                return rankOf(first) - rankOf(second);
            break;
        case 2:
            if ((suitOf(first) != 5 && suitOf(second) != 5) || suitOf(first) == suitOf(second)) {
                if (rankOf(first) != rankOf(second))
                    return rankOf(first) - rankOf(second);
                if (suitOf(first) != suitOf(second))
                    return suitOf(first) - suitOf(second);
                break;
            }
            return suitOf(first) - suitOf(second);
        default:
            break;
        }
        return 0;
    }

    /** Sorts by suit (mode 1) or by rank (mode 2). */
    private void sortHand(byte[] cards, int mode) {
        for (int i = 0; i < cards.length - 1; i++)
            if (compareCards(cards[i], cards[i + 1], mode) > 0) {
                byte tmp = cards[i];
                cards[i] = cards[i + 1];
                cards[i + 1] = tmp;
                i = -1;
            }
    }

    private int handValue(byte[] cards) {
        return handValueRange(cards, 0, cards.length);
    }

    private int handValueRange(byte[] cards, int from, int count) {
        int total = 0;
        for (int k = 0; k < count; k++)
            if (suitOf(cards[from + k]) != 5)
                total += pointValues[rankOf(cards[from + k])];
            else
                total += 20;
        return total;
    }

    private int rowPoints(byte[] cards) {
        return rowPointsRange(cards, 0, cards.length);
    }

    private int rowPointsRange(byte[] cards, int from, int count) {
        int first = -1;
        int second = -1;
        for (int k = from; k < from + count; k++)
            if (suitOf(cards[k]) != 5) {
                first = k;
                break;
            }
        int k;
        for (k = first + 1; k < from + count; k++)
            if (suitOf(cards[k]) != 5) {
                second = k;
                break;
            }
        if (k >= from + count)
            return 0;
        if (rankOf(cards[first]) == rankOf(cards[second]))
            return pointsOf(cards[first]) * count;
        int start = rankOf(cards[first]) - (first - from);
        if (start != 14 && start != 1)
            return pointSums[start + count] - pointSums[start];
        return pointSums[2 + count - 1];
    }

    private int meldPoints(int player) {
        int total = 0;
        for (int r = 1; r < hands[player].length; r++)
            total += rowPoints(hands[player][r]);
        return total;
    }

    private void snapshotHands() {
        handCopies = new byte[4][][];
        for (int p = 0; p < 4; p++) {
            handCopies[p] = new byte[hands[p].length][];
            for (int r = 1; r < hands[p].length; r++)
                handCopies[p][r] = copyBytes(hands[p][r]);
        }
    }

    private void showNotice(String text) {
        dialogChoice = -1;
        popupText = text;
        repaint();
        while (pollKey(false, -1) != 1)
            ;
        popupText = null;
    }

    private boolean askConfirm(String text) {
        dialogChoice = 1;
        popupText = text;
        while (true) {
            repaint();
            int key;
            if ((key = pollKey(false, -1)) == 1) {
                popupText = null;
                if (dialogChoice == 0)
                    return false;
                return true;
            }
            if (key == 5 || key == 7)
                dialogChoice = 0;
            if (key == 6 || key == 8)
                dialogChoice = 1;
        }
    }

    /**
     * One turn of the current player. Cursor areas: 0-3 the player rows, 4 the
     * talon, 5 the own hand.
     */
    private void playTurn() {
        boolean repeat = false;
        if (!autoPlay && currentPlayer == 3) {
            rowIndex = 0;
            cursorArea = 4;
            cursorIndex = 1;
            hasDrawn = false;
            swappedJokers = 0;
            scrollToRow(cursorArea);
            saveState();
            showCursor = true;
            while (true) {
                repaint();
                int key = pollKey(repeat, -1);
                repeat = true;
                sayText = null;
                if (key == 10) {
                    sortHand(hands[3][0], 1);
                    repaintGame();
                    continue;
                }
                if (key == 12) {
                    sortHand(hands[3][0], 2);
                    repaintGame();
                    continue;
                }
                if (key != 3) {
                    if (cursorArea == 5) {
                        if (key == 7) {
                            cursorArea--;
                            if (pendingCards.length == 1 && hasDrawn) {
                                cursorIndex = 0;
                            } else if (pendingCards.length == 0 && !hasDrawn) {
                                cursorIndex = 1;
                                showMessage(3, super.drawCardHint);
                            } else {
                                cursorArea--;
                                cursorIndex = -1;
                                rowIndex = hands[cursorArea].length - 1;
                                scrollToRow(cursorArea);
                            }
                            scrollToRow(cursorArea);
                        } else if (key == 5) {
                            cursorIndex--;
                            if (pendingCards.length == 0 && cursorIndex == -1 || cursorIndex == -2)
                                cursorIndex = hands[3][0].length - 1;
                        } else if (key == 6) {
                            cursorIndex++;
                            if (pendingCards.length == 0 && cursorIndex == hands[3][0].length)
                                cursorIndex = 0;
                            else if (cursorIndex == hands[3][0].length)
                                cursorIndex = -1;
                        } else if (key != 8) {
                            if (key == 1 && cursorIndex >= 0 && cursorIndex < hands[3][0].length) {
                                pickCardFromHand();
                                if (cursorIndex > hands[3][0].length - 1)
                                    cursorIndex = hands[3][0].length - 1;
                                repaintGame();
                            }
                        } else if (pendingCards.length > 0) {
                            putBackPending();
                            repaintGame();
                        }
                    } else if (cursorArea == 4) {
                        if (key == 7) {
                            cursorArea--;
                            cursorIndex = -1;
                            rowIndex = hands[cursorArea].length - 1;
                            scrollToRow(cursorArea);
                        } else if (key == 8) {
                            cursorArea++;
                            cursorIndex = hands[3][0].length - 1;
                        } else if (key == 5) {
                            if (cursorIndex == 0 && !hasDrawn)
                                cursorIndex = 1;
                            else if (cursorIndex == 1)
                                cursorIndex = 0;
                            if (!hasDrawn)
                                showMessage(3, super.drawCardHint);
                        } else if (key == 6) {
                            if (cursorIndex == 0 && !hasDrawn)
                                cursorIndex = 1;
                            else if (cursorIndex == 1)
                                cursorIndex = 0;
                            if (!hasDrawn)
                                showMessage(3, super.drawCardHint);
                        } else if (key == 1) {
                            if (hasDrawn) {
                                if (cursorIndex == 0 && pendingCards.length == 1) {
                                    if (suitOf(pendingCards[0]) == 5) {
                                        showNotice(super.jokersDiscardMessage);
                                    } else if (swappedJokers > 0) {
                                        showNotice(super.swappedJokersMessage);
                                    } else {
                                        if (hands[3].length <= 1 || hasOpened) {
                                            discardPending();
                                            repaintGame();
                                            cursorIndex = 1;
                                            return;
                                        }
                                        showNotice(super.notEnoughPointsMessage);
                                    }
                                }
                            } else {
                                if (cursorIndex == 1) {
                                    deckCards = takeAt(deckCards, 1000);
                                } else {
                                    discardPile = takeAt(discardPile, 1000);
                                }
                                pendingCards = dropAt(pendingCards, 1000);
                                sayText = null;
                                drawFlags |= 1 << currentPlayer;
                                drewThisGame = true;
                                hasDrawn = true;
                                saveState();
                                repaintGame();
                            }
                        }
                    } else if (key == 7) {
                        if (rowIndex <= 1) {
                            int prev;
                            if ((prev = prevActivePlayer(cursorArea)) < cursorArea) {
                                cursorArea = prev;
                                rowIndex = hands[cursorArea].length - 1;
                                cursorIndex = -1;
                                scrollToRow(cursorArea);
                            }
                        } else {
                            rowIndex--;
                            if (cursorIndex > hands[cursorArea][rowIndex].length - 1)
                                cursorIndex = hands[cursorArea][rowIndex].length - 1;
                        }
                    } else if (key == 8) {
                        if (rowIndex >= hands[cursorArea].length - 1) {
                            int next;
                            if ((next = nextActivePlayer(cursorArea)) > cursorArea) {
                                cursorArea = next;
                                rowIndex = (hands[cursorArea].length > 1) ? 1 : 0;
                                cursorIndex = -1;
                                scrollToRow(cursorArea);
                            } else {
                                cursorArea++;
                                rowIndex = 0;
                                if (pendingCards.length == 1 && hasDrawn) {
                                    cursorIndex = 0;
                                } else if (pendingCards.length == 0 && !hasDrawn) {
                                    cursorIndex = 1;
                                    showMessage(3, super.drawCardHint);
                                } else {
                                    cursorArea++;
                                    cursorIndex = hands[3][0].length - 1;
                                }
                                scrollToRow(cursorArea);
                            }
                        } else {
                            rowIndex++;
                        }
                    } else if (key == 5) {
                        if (rowIndex > 0) {
                            if (cursorIndex == -1)
                                cursorIndex = hands[cursorArea][rowIndex].length - 1;
                            else
                                cursorIndex--;
                        }
                    } else if (key == 6) {
                        if (rowIndex > 0) {
                            if (cursorIndex == hands[cursorArea][rowIndex].length - 1)
                                cursorIndex = -1;
                            else
                                cursorIndex++;
                        }
                    } else if (key == 1) {
                        new StringBuffer().append("rowsel=").append(rowIndex).toString();
                        if (pendingCards.length <= 0) {
                            // take an own row back into the hand before the initial meld is complete
                            if (pendingCards.length == 0 && cursorArea == 3 && rowIndex > 0 && cursorIndex == -1 && !hasOpened) {
                                pendingCards = hands[3][rowIndex];
                                byte[][] rows = new byte[hands[3].length - 1][];
                                int i;
                                for (i = 0; i < rowIndex; i++) {
                                    rows[i] = hands[3][i];
                                    new StringBuffer().append("i=").append(i).toString();
                                }
                                while (true) {
                                    i++;
                                    if (i >= hands[3].length)
                                        break;
                                    rows[i - 1] = hands[3][i];
                                    new StringBuffer().append("i=").append(i).toString();
                                }
                                hands[3] = rows;
                                rowIndex--;
                                repaintGame();
                            }
                        } else if (cursorArea != 3 && !hasDrawn) {
                            showMessage(cursorArea, super.drawCardMessage);
                        } else if (cursorArea == 3 && !hasDrawn && drewThisGame) {
                            showMessage(cursorArea, super.drawCardMessage);
                        } else if (cursorArea != 3 && !hasOpened) {
                            showMessage(cursorArea, super.meldFirstMessage);
                        } else if (rowIndex > 0 && (tryJokerExchange(cursorArea, rowIndex)
                                || tryLayOff(cursorArea, rowIndex, cursorIndex) || tryLayOff(cursorArea, rowIndex, 1)
                                || tryLayOff(cursorArea, rowIndex, 0))) {
                            repaintGame();
                        } else if (isSet(pendingCards) || isRun(pendingCards)) {
                            addMeldRow(3, pendingCards);
                            pendingCards = new byte[0];
                            rowIndex = 1;
                            repaintGame();
                        }
                    }
                    if (key == 1) {
                        if (!drewThisGame && hands[3][0].length + pendingCards.length == 0) {
                            showMessage(3, "Superromm\u00e9");
                            return;
                        }
                        if (drewThisGame && hasDrawn) {
                            int i;
                            for (i = 0; i < hands[3][0].length && suitOf(hands[3][0][i]) == 5; i++)
                                ;
                            if (i == hands[3][0].length) {
                                int j;
                                for (j = 0; j < pendingCards.length && suitOf(pendingCards[j]) == 5; j++)
                                    ;
                                if (j == pendingCards.length) {
                                    showNotice(super.cannotDiscardMessage);
                                    restoreState();
                                    repaintGame();
                                }
                            }
                        }
                    }
                    continue;
                }
                menuIndex = 0;
                while (true) {
                    repaint();
                    int menuKey;
                    if ((menuKey = pollKey(true, -1)) == 7)
                        menuIndex--;
                    if (menuKey == 8)
                        menuIndex++;
                    if (menuIndex < 0)
                        menuIndex = 0;
                    if (menuIndex > menuItems.length - 1)
                        menuIndex = menuItems.length - 1;
                    if (menuKey != 3) {
                        if (menuKey != 1)
                            continue;
                        if (menuItems[menuIndex] == super.sortBySuitLabel) {
                            sortHand(hands[3][0], 1);
                            repaintGame();
                        } else if (menuItems[menuIndex] == super.sortByRankLabel) {
                            sortHand(hands[3][0], 2);
                            repaintGame();
                        } else if (menuItems[menuIndex] == super.reverseLabel) {
                            menuIndex = -1;
                            restoreState();
                            repaintGame();
                            showNotice(super.tableResetMessage);
                        } else if (menuItems[menuIndex] == super.cancelLabel) {
                            menuIndex = -1;
                            quitRequested = true;
                            return;
                        } else {
                            continue;
                        }
                    }
                    menuIndex = -1;
                    break;
                }
            }
        }
        playAiTurn();
    }

    // --- game flow ---

    private void dealGame(int game) {
        if (game == gamesPlayed) {
            seedRandom(System.currentTimeMillis());
            seedValue = randomInt(9999999);
            seedValue = randomInt(9999998);
        } else {
            // Only the last 12 seeds are kept. Once more games have been played, game number g
            // maps to slot 12-(gamesPlayed-g).
            int idx = gamesPlayed <= 12 ? game : 12 - (gamesPlayed - game);
            seedValue = seeds[idx];
        }
        if (autoPlay) {
            seedValue = randomInt(9999998);
            seedValue += 0 * (17 * (gamesPlayed / 4));
        }
        new StringBuffer()
                .append("-------------------------------------------------------\nuser=")
                .append(seedValue)
                .append(";\n-------------------------------------------------------")
                .toString();
        setupDeal(seedValue);
        computeRowPositions();
        repaintGame();
        int m = 0;
        activePlayers = 0;
        for (; m < 4; m++) {
            if (isPlayerActive(m))
                activePlayers++;
        }
        int dealer = game % activePlayers;
        int n = 0;
        currentPlayer = 0;
        for (; n < 4; n++) {
            if (isPlayerActive(n)) {
                if (currentPlayer == dealer)
                    break;
                currentPlayer++;
            }
        }
        currentPlayer = n;
        startPlayer = n;
        repaintGame();
        showMessage(currentPlayer, super.dealingMessage);
        clearMessage();
        for (int deal = 0; deal < 13; deal++)
            for (int k = 0; k < 4; k++) {
                int target = (currentPlayer + 1 + k) % 4;
                if (isPlayerActive(target)) {
                    dealCard(target);
                    if (target == 3)
                        sortHand(hands[3][0], 1);
                    repaintGame();
                }
            }
        clearMessage();
    }

    /** Plays one game; -1 when the player quit. */
    private int playGame(int game) {
        boolean newGame = game == gamesPlayed;
        scrollY = 0;
        dealGame(game);
        deckCards = takeAt(deckCards, 1000);
        discardPile = dropAt(discardPile, 1000);
        repaintGame();
        showMessage(currentPlayer, new StringBuffer().append(super.startWithMessage).append(cardName(discardPile[0])).toString());
        clearMessage();
        snapshotHands();
        while (true) {
            if (deckCards.length == 0) {
                scrollToRow(currentPlayer);
                showMessage(currentPlayer, super.outOfCardsMessage);
                if (!autoPlay)
                    pollKey(false, -1);
                clearMessage();
                scoreGame(newGame);
                return 0;
            }
            scrollToRow(currentPlayer);
            quitRequested = false;
            if (currentPlayer == startPlayer)
                roundCount++;
            playTurn();
            if (currentPlayer == 3)
                snapshotHands();
            showCursor = false;
            if (quitRequested)
                return -1;
            if (hands[currentPlayer][0].length == 0)
                break;
            currentPlayer = nextActivePlayer(currentPlayer);
            repaintGame();
        }
        scrollToRow(currentPlayer);
        showMessage(currentPlayer, super.rummyMessage);
        if (!autoPlay)
            pollKey(false, -1);
        clearMessage();
        scoreGame(newGame);
        return 0;
    }

    private void scoreGame(boolean newGame) {
        boolean anyScored = false;
        if (newGame && gamesPlayed >= 12) {
            for (int p = 0; p < 4; p++)
                for (int r = 0; r < 11; r++) {
                    rowResults[p][r] = rowResults[p][r + 1];
                    rowValues[p][r] = rowValues[p][r + 1];
                }
            for (int g = 0; g < 11; g++)
                seeds[g] = seeds[g + 1];
        }
        for (int p = 0; p < 4; p++) {
            if (isPlayerActive(p)) {
                scrollToRow(p);
                int pts = handValue(hands[p][0]);
                int value = pts == 0
                        ? ((discardFlags & (1 << p)) == 0 && (drawFlags & (1 << p)) == 0 && (layOffFlags & (1 << p)) == 0 ? 15
                                : discardFlags == 0 ? 12
                                        : (discardFlags & (1 << p)) == 0 && (layOffFlags & (1 << p)) == 0 ? 10
                                                : (discardFlags & (1 << p)) == 0 ? 8 : 5)
                        : pts <= 10 ? 3
                                : pts <= 30 ? 2 : pts <= 30 && hands[p].length > 1 ? 1 : pts <= 100 ? 0 : -1;
                if (pts == 0) {
                    if (anyScored)
                        showMessage(p, super.rummyLabel);
                    clearMessage();
                } else {
                    showMessage(p, new StringBuffer().append(pts).append(super.cardPointsSuffix).toString());
                    clearMessage();
                }
                showMessage(p, new StringBuffer().append(value).append(" ").append(pluralPoints(value)).toString());
                new StringBuffer().append(cardsText(hands[p][0])).append(" cardpoints=").append(pts).append(" valpoints=").append(value)
                        .toString();
                anyScored = true;
                if (newGame) {
                    rowResults[p][Math.min(11, gamesPlayed)] = (byte) (pts - 100);
                    rowValues[p][Math.min(11, gamesPlayed)] = (byte) value;
                    seeds[Math.min(11, gamesPlayed)] = seedValue;
                    playerScores[p] += value * 10 - pts;
                }
            }
        }
        if (newGame) {
            gamesPlayed++;
            saveGames();
        }
        clearMessage();
        new StringBuffer().append(gamesPlayed).append(" : ").append(100 * playerScores[0] / gamesPlayed).append(" ")
                .append(100 * playerScores[1] / gamesPlayed).append(" ").append(100 * playerScores[2] / gamesPlayed).append(" ")
                .append(100 * playerScores[3] / gamesPlayed).append(" | ").append(" | tnc=").append(totalSearchCalls / gamesPlayed)
                .toString();
    }

    /** Shows the results table; returns the game to play or -1 for the main menu. */
    private int showScoreTable() {
        int p = 0;
        activePlayers = 0;
        for (; p < 4; p++) {
            if (isPlayerActive(p))
                activePlayers++;
        }
        int visibleRows = (screenHeight - messageTop) / menuRowHeight;
        int games = Math.min(gamesPlayed, 12);
        rowIndex = Math.max(games, 1);
        scrollY = 0;
        boolean inView = rowIndex <= scrollY + visibleRows - 1;
        while (true) {
            if (!inView) {
                scrollY = rowIndex - visibleRows + 1;
                inView = true;
                continue;
            }
            Graphics g = getBackBufferGraphics();
            int colW = (screenWidth - 10) / activePlayers;
            int top = messageTop;
            g.setColor(0xAAEE);
            g.fillRect(0, 0, screenWidth, top - 16);
            fillGradient(g, 0, top - 16, screenWidth, 16, 0xAAEE, 0x88CC);
            g.setColor(0xAAEE);
            g.fillRect(0, top, screenWidth, screenHeight - top);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, 3);
            g.setColor(0xE3E3EF);
            g.fillRect(0, 3, screenWidth, 1);
            g.setColor(0xABABCD);
            g.fillRect(0, 4, screenWidth, 1);
            g.setClip(0, borderRightImage.getHeight(), screenWidth, screenHeight - borderRightImage.getHeight());
            g.drawImage(borderLeftImage, 0, borderRightImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderRightImage, screenWidth - borderRightImage.getWidth(), borderRightImage.getHeight() - 10,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(borderLeftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderRightImage, screenWidth - borderRightImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            int x = 5;
            for (int q = 0; q < 4; q++) {
                if (isPlayerActive(q)) {
                    g.setClip(5, 0, screenWidth - 11, messageTop);
                    g.drawImage(playerFaceImages[q], x + colW / 2 - 32, 0, Graphics.TOP | Graphics.LEFT);
                    x += colW;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int row = 0; row <= visibleRows; row++) {
                if (scrollY + row == rowIndex) {
                    g.setColor(0x66CCFF);
                    g.fillRect(5, messageTop + row * menuRowHeight, screenWidth - 11, menuRowHeight);
                }
                if (scrollY + row < games) {
                    int cx = 5;
                    for (int q = 0; q < 4; q++) {
                        if (isPlayerActive(q)) {
                            int points = rowResults[q][scrollY + row] + 100;
                            byte value = rowValues[q][scrollY + row];
                            if (points == 0) {
                                drawLevelBadge(g, value, cx + colW / 2, messageTop + row * menuRowHeight + lineSpacing + 2,
                                        scrollY + row == rowIndex);
                            } else {
                                drawAlignedText(g, super.whiteFont, new StringBuffer().append("").append(value).toString(),
                                        cx + colW / 2, messageTop + row * menuRowHeight + 2, Graphics.TOP | Graphics.HCENTER, true, 0);
                                drawAlignedText(g, super.whiteFont, new StringBuffer().append("").append(points).toString(),
                                        cx + colW / 2, messageTop + row * menuRowHeight + lineSpacing + 2, Graphics.TOP | Graphics.HCENTER,
                                        false, 0);
                            }
                            cx += colW;
                        }
                    }
                } else if (scrollY + row == games) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(10, messageTop + row * menuRowHeight, screenWidth - 20, 1);
                    g.fillRect(10, messageTop + row * menuRowHeight + 2, screenWidth - 20, 1);
                    int cx = 5;
                    for (int q = 0; q < 4; q++) {
                        if (isPlayerActive(q)) {
                            drawAlignedText(g, super.whiteFont, new StringBuffer().append("").append(playerScores[q]).toString(),
                                    cx + colW / 2, messageTop + row * menuRowHeight + lineSpacing, Graphics.TOP | Graphics.HCENTER,
                                    true, 0);
                            cx += colW;
                        }
                    }
                } else if (scrollY + row == games + 1) {
                    drawAlignedText(g, super.whiteFont, gameOrdinal(gamesPlayed + 1), screenWidth / 2,
                            messageTop + row * menuRowHeight + menuRowHeight / 2, Graphics.HCENTER | Graphics.VCENTER, true, 0);
                } else if (scrollY + row == games + 2) {
                    drawAlignedText(g, super.whiteFont, super.deleteScoresLabel, screenWidth / 2,
                            messageTop + row * menuRowHeight + menuRowHeight / 2, Graphics.HCENTER | Graphics.VCENTER, true, 0);
                } else if (scrollY + row == games + 3) {
                    drawAlignedText(g, super.whiteFont, super.mainMenuLabel, screenWidth / 2,
                            messageTop + row * menuRowHeight + menuRowHeight / 2, Graphics.HCENTER | Graphics.VCENTER, true, 0);
                } else {
                    break;
                }
            }
            flushScreen();
            if (autoPlay)
                return gamesPlayed;
            int key;
            if ((key = pollKey(true, -1)) == 1) {
                if (rowIndex == games)
                    return gamesPlayed;
                if (rowIndex == games + 1)
                    return gamesPlayed;
                if (rowIndex == games + 2) {
                    if (askConfirm(super.confirmDeleteMessage)) {
                        gamesPlayed = 0;
                        games = 0;
                        rowIndex = 1;
                        scrollY = 0;
                        playerScores[3] = 0;
                        playerScores[2] = 0;
                        playerScores[1] = 0;
                        playerScores[0] = 0;
                        saveGames();
                    }
                    continue;
                }
                if (rowIndex == games + 3)
                    return -1;
                return gamesPlayed - (games - rowIndex);
            }
            if (key == 7) {
                if (rowIndex > 0)
                    rowIndex--;
                if (rowIndex < scrollY)
                    scrollY = rowIndex;
                continue;
            }
            if (key == 8) {
                if (rowIndex < games + 3)
                    rowIndex++;
                if (rowIndex > scrollY + visibleRows - 1)
                    inView = false;
            }
        }
    }

    // --- menus ---

    private static String markSelected(String text) {
        return new StringBuffer().append(backtickChar).append(" ").append(text).append(" ").append(caretChar).toString();
    }

    private String optionLabel(String text) {
        for (int i = 0; i < 4; i++)
            if (text == super.playerNames[i] && isPlayerActive(i))
                return markSelected(text);
        if (text == super.atLeast30Label && targetScore == 30)
            return markSelected(text);
        if (text == super.atLeast35Label && targetScore == 35)
            return markSelected(text);
        if (text == super.atLeast40Label && targetScore == 40)
            return markSelected(text);
        if (text == super.atLeast42Label && targetScore == 42)
            return markSelected(text);
        if (text == super.twoJokersLabel && jokerCount == 2)
            return markSelected(text);
        if (text == super.fourJokersLabel && jokerCount == 4)
            return markSelected(text);
        if (text == super.sixJokersLabel && jokerCount == 6)
            return markSelected(text);
        if (text == super.slowLabel && speedIndex == 0)
            return markSelected(text);
        if (text == super.mediumLabel && speedIndex == 1)
            return markSelected(text);
        if (text == super.fastLabel && speedIndex == 2)
            return markSelected(text);
        if (text == super.musicLabel && soundOn == 1)
            return markSelected(text);
        return text;
    }

    private void handleMenu(String text) {
        boolean changed = false;
        if (text == super.helpLabel) {
            runMenu(helpMenuItems);
        } else if (text == super.optionsLabel) {
            runMenu(optionMenuItems);
            saveOptions();
        } else if (text == super.gameRulesLabel) {
            showInfo(super.rulesText);
        } else if (text == super.controlsLabel) {
            showInfo(super.controlsText);
        } else if (text == super.infoLabel) {
            showInfo(super.infoText);
        } else if (text == super.newGameLabel) {
            int start = gamesPlayed;
            while (playGame(start) != -1 && (start = showScoreTable()) != -1)
                ;
        } else if (text == super.scoresLabel) {
            int start;
            while ((start = showScoreTable()) != -1 && playGame(start) != -1)
                ;
        } else if (text == super.playersLabel) {
            runMenu(playerMenuItems);
        } else if (text == super.playerNames[0]) {
            optionBits = ((optionBits & bitMasks[0]) == 0) ? (optionBits | bitMasks[0]) : (optionBits & ~bitMasks[0]);
            changed = true;
        } else if (text == super.playerNames[1]) {
            optionBits = ((optionBits & bitMasks[1]) == 0) ? (optionBits | bitMasks[1]) : (optionBits & ~bitMasks[1]);
            changed = true;
        } else if (text == super.playerNames[2]) {
            optionBits = ((optionBits & bitMasks[2]) == 0) ? (optionBits | bitMasks[2]) : (optionBits & ~bitMasks[2]);
            changed = true;
        } else if (text == super.playerNames[3]) {
            optionBits = ((optionBits & bitMasks[3]) == 0) ? (optionBits | bitMasks[3]) : (optionBits & ~bitMasks[3]);
            changed = true;
        } else if (text == super.initialMeldLabel) {
            runMenu(meldMenuItems);
        } else if (text == super.atLeast30Label) {
            targetScore = 30;
            changed = true;
        } else if (text == super.atLeast35Label) {
            targetScore = 35;
            changed = true;
        } else if (text == super.atLeast40Label) {
            targetScore = 40;
            changed = true;
        } else if (text == super.atLeast42Label) {
            targetScore = 42;
            changed = true;
        } else if (text == super.jokerCountLabel) {
            runMenu(jokerMenuItems);
        } else if (text == super.twoJokersLabel) {
            jokerCount = 2;
            changed = true;
        } else if (text == super.fourJokersLabel) {
            jokerCount = 4;
            changed = true;
        } else if (text == super.sixJokersLabel) {
            jokerCount = 6;
            changed = true;
        } else if (text == super.displayLabel) {
            runMenu(super.displayMenuItems);
        } else if (text == super.slowLabel) {
            speedIndex = 0;
        } else if (text == super.mediumLabel) {
            speedIndex = 1;
        } else if (text == super.fastLabel) {
            speedIndex = 2;
        } else if (text == super.musicLabel) {
            soundOn ^= 1;
            setMusic(soundOn);
        }
        if (gamesPlayed == 0)
            changed = false;
        if (changed) {
            gamesPlayed = 0;
            playerScores[3] = 0;
            playerScores[2] = 0;
            playerScores[1] = 0;
            playerScores[0] = 0;
            saveGames();
            showNotice(super.scoresDeletedMessage);
        }
    }

    private void runMenu(String[] items) {
        int selected = 0;
        int count = items.length;
        int top = menuTitleImage.getHeight() + 1;
        int rowH = (screenHeight - top) / 5;
        int width = screenWidth;
        while (true) {
            Graphics g = getBackBufferGraphics();
            int y = top;
            g.setColor(0xAAEE);
            g.fillRect(0, 0, screenWidth, y - 16);
            fillGradient(g, 0, y - 16, screenWidth, 16, 0xAAEE, 0x88CC);
            g.setColor(0xAAEE);
            g.fillRect(0, y, screenWidth, screenHeight - y);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, 3);
            g.setColor(0xE3E3EF);
            g.fillRect(0, 3, screenWidth, 1);
            g.setColor(0xABABCD);
            g.fillRect(0, 4, screenWidth, 1);
            g.setClip(0, borderRightImage.getHeight(), screenWidth, screenHeight - borderRightImage.getHeight());
            g.drawImage(borderLeftImage, 0, borderRightImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderRightImage, screenWidth - borderRightImage.getWidth(), borderRightImage.getHeight() - 10,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(borderLeftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderRightImage, screenWidth - borderRightImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuTitleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int k = 0; k < count; k++) {
                Image font;
                if (selected == k) {
                    font = super.whiteFont;
                    g.setColor(0x66CCFF);
                    g.fillRect(5, top + k * rowH, width - 11, rowH);
                } else {
                    font = super.whiteFont;
                }
                drawAlignedText(g, font, optionLabel(items[k]), screenWidth / 2, top + k * rowH + rowH / 2,
                        Graphics.HCENTER | Graphics.VCENTER, false, 0);
            }
            flushScreen();
            int key;
            if ((key = pollKey(true, -1)) == 7) {
                if (selected == 0)
                    selected = count - 1;
                else
                    selected--;
                continue;
            }
            if (key == 8) {
                if (selected == count - 1)
                    selected = 0;
                else
                    selected++;
                continue;
            }
            if (key == 1) {
                if (items[selected] == super.exitLabel)
                    return;
                if (items[selected] == super.backLabel) {
                    if (items == playerMenuItems) {
                        int players = 0;
                        for (int p = 0; p < 4; p++)
                            if (isPlayerActive(p))
                                players++;
                        if (players < 2) {
                            showNotice(super.choosePlayerMessage);
                            continue;
                        }
                    }
                    return;
                }
                handleMenu(items[selected]);
            }
        }
    }

    private void showInfo(String text) {
        int barH = 3 * lineSpacing / 2;
        int textW = screenWidth - 8;
        int viewH = screenHeight - barH;
        int scroll = 0;
        int maxScroll = drawTextWithOffset(null, super.blackFont, text, 4, 0, textW, 0, true) - viewH / lineSpacing + 1;
        while (true) {
            Graphics g = getBackBufferGraphics();
            g.setColor(0xAAEE);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawText(g, super.whiteFont, text, 4, -scroll * lineSpacing, textW, 0);
            g.setColor(0x66CCFF);
            g.fillRect(0, screenHeight - barH, screenWidth, barH);
            drawAlignedText(g, super.whiteFont, super.backLabel, screenWidth / 2, screenHeight - barH + barH / 2,
                    Graphics.HCENTER | Graphics.VCENTER, false, 0);
            flushScreen();
            int key;
            if ((key = pollKey(true, -1)) == 7) {
                if (scroll > 0)
                    scroll--;
                continue;
            }
            if (key == 8) {
                if (scroll < maxScroll - 1)
                    scroll++;
                continue;
            }
            if (key == 1)
                return;
        }
    }

    private void initLayout() {
        cardWidth = cardBackImage.getWidth();
        cardHeight = cardBackImage.getHeight();
        if (screenWidth <= 132) {
            cardSpacing = 8;
            stackStartX = 54;
            handStartX = screenWidth / 2 - cardWidth;
            rowOffset = 8;
            rowStep = cardHeight / 2;
            topMargin = 2;
            bottomBarHeight = topMargin + 7 * cardHeight / 12;
            menuRowHeight = 2 * lineSpacing + 2;
            messageTop = rowOffset + 3 * rowStep / 2;
        } else {
            cardSpacing = (screenWidth <= 208) ? 12 : 16;
            stackStartX = 72;
            handStartX = stackStartX;
            rowOffset = 10;
            rowStep = cardHeight / 2 + 4;
            topMargin = 4;
            bottomBarHeight = topMargin + 2 * cardHeight / 3;
            menuRowHeight = 2 * lineSpacing + 4;
            messageTop = rowOffset + 2 * rowStep;
        }
        rowBaseHeight = rowOffset + 2 * rowStep;
    }

    public final void run() {
        loadOptions();
        loadGames();
        loadImages();
        initLayout();
        setMusic(soundOn);
        runMenu(mainMenuItems);
        setMusic(0);
        Main.instance.destroyApp(false);
    }

    // --- rating of positions ---

    private int hurryValueFor(int player) {
        int fewest = 14;
        for (int p = 0; p < 4; p++)
            if (isPlayerActive(p) && p != player)
                fewest = Math.min(fewest, hands[p][0].length);
        return Math.min(fewest, 15 - 2 * roundCount);
    }

    private void evaluateLevel2(byte flags, byte[] hand, byte jokers, int[] meldInfo, byte depth) {
        int[] counts = new int[hand.length];
        int[] suitMasks = new int[5];
        int duplicates = 0;
        int[] setBonus = { 0, 0, 4, 8, 12 };
        evalCount++;
        rommeRank = 0;
        valuePoints = 0;
        cardCount = 0;
        jokersLeft = jokers;
        cardPoints = 0;
        pipSum = 0;
        for (int k = 0; k < hand.length; k++) {
            if (hand[k] != 0) {
                if ((suitMasks[suitOf(hand[k])] & (1 << rankOf(hand[k]))) != 0)
                    duplicates |= 1 << k;
                suitMasks[suitOf(hand[k])] |= 1 << rankOf(hand[k]);
                cardCount++;
            }
        }
        if (cardCount + jokersLeft == 0) {
            rommeRank = 5;
            searchLog = new StringBuffer().append(cardsText(hand)).append(" r=").append(rommeRank).toString();
            return;
        }
        for (int k = 0; k < hand.length; k++) {
            if (hand[k] != 0) {
                byte suit = suitOf(hand[k]);
                byte rank = rankOf(hand[k]);
                pipSum += pointsOf(hand[k]);
                counts[k] = 1;
                if ((suitMasks[suit] & (1 << (rank - 1))) != 0 || (rank == 2 && (suitMasks[suit] & 0x4000) != 0))
                    counts[k] += 4;
                if ((suitMasks[suit] & (1 << (rank + 1))) != 0 || (rank == 14 && (suitMasks[suit] & 4) != 0))
                    counts[k] += 4;
                if ((suitMasks[suit] & (1 << (rank - 2))) != 0 || (rank == 3 && (suitMasks[suit] & 0x4000) != 0))
                    counts[k] += 2;
                if ((suitMasks[suit] & (1 << (rank + 2))) != 0 || (rank == 14 && (suitMasks[suit] & 8) != 0))
                    counts[k] += 2;
                int sameCount = (suitMasks[1] & (1 << rank)) != 0 ? 1 : 0;
                if ((suitMasks[2] & (1 << rank)) != 0)
                    sameCount++;
                if ((suitMasks[3] & (1 << rank)) != 0)
                    sameCount++;
                if ((suitMasks[4] & (1 << rank)) != 0)
                    sameCount++;
                counts[k] += setBonus[sameCount];
                if ((duplicates & (1 << k)) != 0) {
                    if (sameCount >= 3 && counts[k - 1] - setBonus[sameCount] >= 4) {
                        counts[k] = setBonus[sameCount] + 1;
                        counts[k - 1] -= setBonus[sameCount];
                    } else {
                        counts[k] = 0;
                    }
                }
                for (int m = 1; m < depth; m++) {
                    if ((duplicates & (1 << k)) == 0) {
                        int fit;
                        if ((fit = meldHint(hand[k], meldInfo[m])) == 1)
                            counts[k] += 1;
                        else if (fit == 2)
                            counts[k] += 8;
                        if (canReplaceJoker(hand[k], meldInfo[m]) == 1)
                            counts[k] += 10;
                    }
                }
            }
        }
        for (int k = 0; k < hand.length; k++)
            cardPoints += counts[k];
        valuePoints = cardPoints - pipSum * cardCount;
        if (suitOf(lastDiscard) == suitOf(workBuffer[workPos - 1]) && rankOf(lastDiscard) == rankOf(workBuffer[workPos - 1]))
            valuePoints -= 100;
        if ((flags & 1) == 1)
            valuePoints -= 100;
        searchLog = new StringBuffer().append(cardsText(hand)).append(" ").append(describeMoves(workBuffer, workPos, null)).append(" r=")
                .append(rommeRank).append(" k=").append(cardCount).append("+").append(jokersLeft).append(" card=").append(cardPoints)
                .append(" augen=").append(pipSum).append(" value=").append(valuePoints).toString();
    }

    private void evaluateLevel3(byte flags, byte[] hand, byte jokers, int[] meldInfo, byte depth) {
        int[] counts = new int[hand.length];
        int[] suitMasks = new int[5];
        int duplicates = 0;
        int[] setBonus = { 0, 0, 4, 8, 8 };
        evalCount++;
        rommeRank = 0;
        valuePoints = 0;
        cardCount = 0;
        jokersLeft = jokers;
        cardPoints = 0;
        pipSum = 0;
        for (int k = 0; k < hand.length; k++) {
            if (hand[k] != 0) {
                if ((suitMasks[suitOf(hand[k])] & (1 << rankOf(hand[k]))) != 0)
                    duplicates |= 1 << k;
                suitMasks[suitOf(hand[k])] |= 1 << rankOf(hand[k]);
                cardCount++;
            }
        }
        if (cardCount + jokersLeft == 0) {
            rommeRank = 5;
            searchLog = new StringBuffer().append(cardsText(hand)).append(" r=").append(rommeRank).toString();
            return;
        }
        for (int k = 0; k < hand.length; k++) {
            if (hand[k] != 0) {
                byte suit = suitOf(hand[k]);
                byte rank = rankOf(hand[k]);
                pipSum += pointsOf(hand[k]);
                counts[k] = 1;
                if ((suitMasks[suit] & (1 << (rank - 1))) != 0 || (rank == 2 && (suitMasks[suit] & 0x4000) != 0))
                    counts[k] += 4;
                if ((suitMasks[suit] & (1 << (rank + 1))) != 0 || (rank == 14 && (suitMasks[suit] & 4) != 0))
                    counts[k] += 4;
                if ((suitMasks[suit] & (1 << (rank - 2))) != 0 || (rank == 3 && (suitMasks[suit] & 0x4000) != 0))
                    counts[k] += 2;
                if ((suitMasks[suit] & (1 << (rank + 2))) != 0 || (rank == 14 && (suitMasks[suit] & 8) != 0))
                    counts[k] += 2;
                int sameCount = (suitMasks[1] & (1 << rank)) != 0 ? 1 : 0;
                if ((suitMasks[2] & (1 << rank)) != 0)
                    sameCount++;
                if ((suitMasks[3] & (1 << rank)) != 0)
                    sameCount++;
                if ((suitMasks[4] & (1 << rank)) != 0)
                    sameCount++;
                counts[k] += setBonus[sameCount];
                if ((duplicates & (1 << k)) != 0) {
                    if (sameCount >= 3 && counts[k - 1] - setBonus[sameCount] >= 4) {
                        counts[k] = setBonus[sameCount] + 1;
                        counts[k - 1] -= setBonus[sameCount];
                    } else {
                        counts[k] = 0;
                    }
                }
                for (int m = 1; m < depth; m++) {
                    if ((duplicates & (1 << k)) == 0) {
                        int fit;
                        if ((fit = meldHint(hand[k], meldInfo[m])) == 1)
                            counts[k] += 1;
                        else if (fit == 2)
                            counts[k] += 8;
                        if (canReplaceJoker(hand[k], meldInfo[m]) == 1)
                            counts[k] += 10;
                    }
                }
            }
        }
        for (int k = 0; k < hand.length; k++)
            cardPoints += counts[k];
        if (hurryValue <= 6 && roundCount >= 3 || cardPoints + jokers * 10 <= 100) {
            if (hurryValue > 9)
                valuePoints = cardPoints + jokers * 10 - cardCount * 5;
            else
                valuePoints = cardPoints - cardCount * 40 - pipSum;
        } else {
            valuePoints = cardPoints * cardPoints + jokers * 10;
        }
        if (suitOf(lastDiscard) == suitOf(workBuffer[workPos - 1]) && rankOf(lastDiscard) == rankOf(workBuffer[workPos - 1]))
            valuePoints -= 100;
        if ((flags & 1) == 1)
            valuePoints -= 100;
        // do not discard a card the others can use
        byte last = workBuffer[workPos - 1];
        for (int m = 1; m < depth; m++) {
            int fit;
            if ((fit = meldHint(last, meldInfo[m])) == 1)
                valuePoints -= 5;
            else if (fit == 2)
                valuePoints -= 100;
            if (canReplaceJoker(last, meldInfo[m]) == 1)
                valuePoints -= 100;
        }
        searchLog = new StringBuffer().append(cardsText(hand)).append(" ").append(describeMoves(workBuffer, workPos, null)).append(" r=")
                .append(rommeRank).append(" k=").append(cardCount).append("+").append(jokersLeft).append(" card=").append(cardPoints)
                .append(" augen=").append(pipSum).append(" value=").append(valuePoints).toString();
    }

    private boolean isBetterMove() {
        if (bestRank == -1)
            return true;
        if (rommeRank > bestRank) {
            searchLog = new StringBuffer().append(searchLog).append(" (better romme)").toString();
            return true;
        }
        if (rommeRank < bestRank)
            return false;
        if (valuePoints > bestValue) {
            searchLog = new StringBuffer().append(searchLog).append(" (better value)").toString();
            return true;
        }
        if (valuePoints < bestValue)
            return false;
        if (cardPoints > bestCardPoints) {
            searchLog = new StringBuffer().append(searchLog).append(" (more sumcardpoints)").toString();
            return true;
        }
        if (cardPoints < bestCardPoints)
            return false;
        if (pipSum < bestPips) {
            searchLog = new StringBuffer().append(searchLog).append(" (less augen)").toString();
            return true;
        }
        return false;
    }

    private static void printTables(byte[][] counts, byte[][] values, byte jokers, byte jokerValues) {
        String[] rows = { "|", "|", "|", "|" };
        for (int p = 0; p < 4; p++)
            for (int r = 2; r < 15; r++) {
                if (counts[p][r] == 0)
                    rows[p] = new StringBuffer().append(rows[p]).append(" |").toString();
                else
                    rows[p] = new StringBuffer().append(rows[p]).append(counts[p][r]).append("|").toString();
            }
        for (int p = 0; p < 4; p++)
            rows[p] = new StringBuffer().append(rows[p]).append("   |").toString();
        for (int p = 0; p < 4; p++)
            for (int r = 2; r < 15; r++) {
                if (values[p][r] == 0)
                    rows[p] = new StringBuffer().append(rows[p]).append(" |").toString();
                else
                    rows[p] = new StringBuffer().append(rows[p]).append(values[p][r]).append("|").toString();
            }
        new StringBuffer()
                .append("|2|3|4|5|6|7|8|9|Z|B|D|K|A|   |2|3|4|5|6|7|8|9|Z|B|D|K|A|  J=")
                .append(jokers)
                .append("/")
                .append(jokerValues)
                .toString();
    }

    private void countCards(byte[] cards) {
        byte[][] counts = new byte[4][16];
        byte[][] values = new byte[4][16];
        byte jokers = 0;
        byte deckJokers = 0;
        sortHand(cards, 1);
        cardsText(cards);
        for (byte k = 0; k < cards.length; k++) {
            if (suitOf(cards[k]) == 5)
                jokers++;
            else
                counts[suitOf(cards[k]) - 1][rankOf(cards[k])]++;
        }
        for (byte k = 0; k < deckCards.length; k++) {
            if (suitOf(deckCards[k]) == 5)
                deckJokers++;
            else
                values[suitOf(deckCards[k]) - 1][rankOf(deckCards[k])]++;
        }
        printTables(counts, values, jokers, deckJokers);
    }

    private void simpleAiTurn() {
        new StringBuffer().append("--- ai ").append(currentPlayer).append(" ----------------------------------------------").toString();
        bestRank = -1;
        bestLength = 0;
        bestScore = -10000000;
        workPos = 0;
        searchCalls = 0;
        evalCount = 0;
        searchStart = System.currentTimeMillis();
        hurryShown = false;
        pickUpCard(!shouldTakeDiscard());
        byte jokers = 0;
        for (int i = 0; i < hands[currentPlayer][0].length; i++) {
            if (suitOf(hands[currentPlayer][0][i]) == 5)
                jokers++;
        }
        byte[] cards = copyBytes(hands[currentPlayer][0]);
        sortHand(cards, 1);
        byte rows = 1;
        for (int i = 0; i < 4; i++)
            rows += hands[i].length - 1;
        int[] melds = new int[rows + cards.length];
        byte meldCount = 1;
        for (int i = 0; i < 4; i++)
            for (int r = 1; r < hands[i].length; r++)
                melds[meldCount++] = encodeMeld(hands[i][r]);
        for (int i = 1; i < meldCount; i++)
            new StringBuffer().append("cardrow[").append(i).append("]=").append(describeMeldInfo(melds[i])).toString();
        countCards(cards);
        new StringBuffer().append("playercard=").append(cardsText(cards)).append(" (J:").append(jokers).append(")").toString();
        // discard the first card
        bestMoveBuffer[bestLength++] = 5;
        bestMoveBuffer[bestLength++] = 0;
        bestMoveBuffer[bestLength++] = 1;
        bestMoveBuffer[bestLength++] = cards[0];
        new StringBuffer().append("move: ").append(describeMoves(bestMoveBuffer, bestLength, null)).toString();
        pollKey(false, -1);
    }
}
