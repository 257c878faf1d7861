import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: the teams and the field, the tracks from the resource /t, the cars on the track, and
 * the race screen with its HUD.
 */
public class RaceEngine
{
    public static final String[] teamNames = { "ARROWHEAD", "BLUE COMET", "CRIMSON", "DELTA", "EMBER",
            "FALCON", "GRANITE", "HORIZON", "IRONCLAD", "JADE" };
    public static final String[][] pilotNames = { { "ADAMS", "BAKER" }, { "CLARKE", "DOYLE" },
            { "EVANS", "FORD" }, { "GRANT", "HAYES" }, { "IRWIN", "JONES" }, { "KEMP", "LANE" },
            { "MOORE", "NASH" }, { "OWEN", "PRICE" }, { "QUINN", "ROSS" }, { "STONE", "TATE" } };
    /**
     * Entry 0 is unused; entries 1..5 are the tiers (0..5) of speed, acceleration, handling,
     * brakes and grip off the road.
     */
    public static final byte[][] teamStats = { { 0, 5, 4, 4, 3, 3 }, { 0, 4, 5, 3, 4, 3 },
            { 0, 4, 4, 4, 4, 4 }, { 0, 3, 4, 5, 3, 4 }, { 0, 3, 3, 3, 5, 5 }, { 0, 3, 3, 4, 3, 3 },
            { 0, 2, 3, 3, 3, 4 }, { 0, 2, 2, 3, 4, 2 }, { 0, 1, 2, 2, 2, 3 }, { 0, 1, 1, 2, 2, 2 } };
    private static final int[] teamColors = { 0xe02020, 0x2060ff, 0x900020, 0x20c0c0, 0xff8000,
            0xc0c0c0, 0x606060, 0xffe020, 0x8040c0, 0x20a040 };
    /** Each team's logo, cut from /logos.png; null where it cannot be read. */
    public static FontSet[] teamLogos = new FontSet[teamNames.length];

    public static Racer[] racers = new Racer[20];
    public static int racerCount;
    public static Racer player;
    public static int lapCount = 3;
    public static boolean reversed;
    /** 0 race, 1 one-lap run, 2 solo run. */
    public static int raceType;
    public static int seasonState;
    public static boolean cheatsEnabled;
    /** The number of championship stages, one a track. */
    public static int lastStage;

    public static int loadedTrack = -1;
    public static FontSet preview;
    public static int previewWidth = 80;
    public static int previewHeight = 56;
    /** Countdown to the start in milliseconds while positive, -1 once the race is over. */
    public static int pauseState;
    public static int raceTime;
    /** Set once loadRace has put the field on the grid. */
    private static boolean loaded;

    static int[] pointX;
    static int[] pointY;
    private static int halfWidth;
    /** The waypoints in driving order; the start line is at route[0]. */
    static int[] route;
    private static int cameraX;
    private static int cameraY;
    private static final int[] cosTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            cosTable[i] = (int) Math.round(Math.cos(i * Math.PI / 128) * 256);
        }
        FontSet sheet = FontSet.load("/logos.png");
        if (sheet != null) {
            int w = sheet.getWidth() / teamLogos.length;
            for (int i = 0; i < teamLogos.length; i++) {
                teamLogos[i] = new FontSet(Image.createImage(sheet.image, i * w, 0, w, sheet.getHeight(), 0), 1, 1);
            }
        }
    }

    private static int cos(int angle)
    {
        return cosTable[angle & 255];
    }

    private static int sin(int angle)
    {
        return cosTable[(angle - 64) & 255];
    }

    public static void resetRacers()
    {
        loaded = false;
        racerCount = 0;
    }

    public static void addPlayer(int pilot)
    {
        player = addOpponent(pilot);
    }

    public static Racer addOpponent(int pilot)
    {
        Racer racer = new Racer(pilot, racerCount);
        racers[racerCount++] = racer;
        return racer;
    }

    /** Reads track n of /t: a count of tracks, then for each a point count, a half width and the points. */
    public static void loadTrack(int n)
    {
        DataReader.openResource("/t");
        lastStage = DataReader.readCount();
        for (int t = 0; t <= n; t++) {
            int count = DataReader.readCount();
            halfWidth = DataReader.readInt();
            pointX = new int[count];
            pointY = new int[count];
            for (int i = 0; i < count; i++) {
                pointX[i] = DataReader.readInt();
                pointY[i] = DataReader.readInt();
            }
        }
        DataReader.closeResource();
    }

    /** Draws the loaded track's map into preview. */
    public static void prepareTrack()
    {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
        for (int i = 0; i < pointX.length; i++) {
            minX = Math.min(minX, pointX[i]);
            minY = Math.min(minY, pointY[i]);
            maxX = Math.max(maxX, pointX[i]);
            maxY = Math.max(maxY, pointY[i]);
        }
        // One scale for both axes, in 1/256, so that the map keeps its shape.
        int scale = Math.min((previewWidth - 8) * 256 / Math.max(1, maxX - minX),
                (previewHeight - 8) * 256 / Math.max(1, maxY - minY));
        Image image = Image.createImage(previewWidth, previewHeight);
        Graphics g = image.getGraphics();
        g.setColor(0x206020);
        g.fillRect(0, 0, previewWidth, previewHeight);
        int left = (previewWidth - (maxX - minX) * scale / 256) / 2;
        int top = (previewHeight - (maxY - minY) * scale / 256) / 2;
        g.setColor(0xa0a0a0);
        for (int i = 0; i < pointX.length; i++) {
            int j = (i + 1) % pointX.length;
            int x1 = left + (pointX[i] - minX) * scale / 256, y1 = top + (pointY[i] - minY) * scale / 256;
            int x2 = left + (pointX[j] - minX) * scale / 256, y2 = top + (pointY[j] - minY) * scale / 256;
            for (int d = -1; d <= 1; d++) {
                g.drawLine(x1 + d, y1, x2 + d, y2);
                g.drawLine(x1, y1 + d, x2, y2 + d);
            }
        }
        g.setColor(0xffffff);
        g.fillRect(left + (pointX[0] - minX) * scale / 256 - 2, top + (pointY[0] - minY) * scale / 256 - 2, 4, 4);
        preview = new FontSet(image, 1, 1);
    }

    /** Puts the field on the grid behind the start line and starts the countdown. */
    public static void loadRace()
    {
        FontSet.startLoading();
        FontSet.resetProgress(0);
        FontSet.setProgressSteps(racerCount + 1);
        if (loadedTrack != MenuItem.settings[6]) {
            loadedTrack = MenuItem.settings[6];
            loadTrack(loadedTrack);
        }
        int n = pointX.length;
        route = new int[n];
        for (int i = 0; i < n; i++) {
            route[i] = reversed ? (n - i) % n : i;
        }
        FontSet.finishGroup();
        int startX = pointX[0], startY = pointY[0];
        int angle = RaceGame.atan2Index(pointX[route[1]] - startX, pointY[route[1]] - startY);
        for (int i = 0; i < racerCount; i++) {
            Racer r = racers[i];
            int back = 16 + r.gridIndex / 2 * 14;
            int side = (r.gridIndex & 1) == 0 ? -10 : 10;
            r.x = (startX << 8) - cos(angle) * back - sin(angle) * side;
            r.y = (startY << 8) - sin(angle) * back + cos(angle) * side;
            r.heading = angle << 8;
            r.speed = 0;
            r.next = 0;
            r.passes = 0;
            r.time = 0;
            r.position = i;
            r.lane = RaceGame.randomInclusive(-halfWidth / 2, halfWidth / 2);
            r.pace = RaceGame.randomInclusive(86, 96);
            FontSet.finishGroup();
        }
        raceTime = 0;
        pauseState = 3000;
        loaded = true;
        FontSet.endLoading();
    }

    /** Called when the game is hidden during a race: the pause menu opens as the soft key opens it. */
    public static void suspend()
    {
        RaceGame.switchScreen(RaceGame.gameMode == 2 ? 22 : 10);
    }

    /** Appends a time in milliseconds as minutes:seconds:hundredths, after prefix unless it is null. */
    public static void appendTime(TextRenderer r, String prefix, int time)
    {
        if (prefix != null) {
            r.append(prefix);
        }
        r.appendPadded(time / 60000, 1);
        r.append(":");
        r.appendPadded(time / 1000 % 60, 2);
        r.append(":");
        r.appendPadded(time / 10 % 100, 2);
    }

    /** One frame of the race: moves the field, then draws the track, the cars and the HUD. */
    public static void render(Graphics g)
    {
        if (!loaded) {
            // The race screen shows before loadRace has run.
            return;
        }
        int dt = Math.min(RaceGame.frameDelta, 100);
        if (pauseState > 0) {
            pauseState = Math.max(0, pauseState - dt);
        } else if (pauseState == 0) {
            raceTime += dt;
            for (int i = 0; i < racerCount; i++) {
                drive(racers[i], racers[i] == player ? RaceGame.inputFlags : steerOpponent(racers[i]), dt);
            }
            rank();
            if (player.time != 0) {
                finish();
            }
        }
        draw(g);
    }

    /** The flags an opponent gives itself: it heads for its next waypoint, off its lane. */
    private static int steerOpponent(Racer r)
    {
        int a = route[r.next % route.length];
        int b = route[(r.next + 1) % route.length];
        int along = RaceGame.atan2Index(pointX[b] - pointX[a], pointY[b] - pointY[a]);
        int tx = (pointX[a] << 8) - sin(along) * r.lane;
        int ty = (pointY[a] << 8) + cos(along) * r.lane;
        int diff = RaceGame.angleDiff(r.heading >> 8, RaceGame.atan2Index((tx - r.x) >> 8, (ty - r.y) >> 8));
        int flags = diff < -2 ? 1 : diff > 2 ? 2 : 0;
        // Sharp bends are taken on a lifted throttle, and now and then an opponent loses pace.
        if (Math.abs(diff) > 24 && r.speed > topSpeed(r) * 6 / 10 || RaceGame.nextRandomBelow(100) < 3) {
            return flags;
        }
        return r.speed * 100 < topSpeed(r) * r.pace ? flags | 4 : flags;
    }

    private static int topSpeed(Racer r)
    {
        return (80 + 10 * teamStats[r.pilot / 2][1]) << 8;
    }

    /** Moves one car by its flags: 1 left, 2 right, 4 accelerate, 8 brake, 0x10 a sharp turn. */
    private static void drive(Racer r, int flags, int dt)
    {
        byte[] stats = teamStats[r.pilot / 2];
        int top = topSpeed(r);
        boolean onRoad = distanceToRoad(r.x >> 8, r.y >> 8) <= halfWidth;
        if (!onRoad) {
            // Off the road the car slows to a share of its top speed that grip sets.
            top = top * (35 + 5 * stats[5]) / 100;
        }
        int turn = (110 + 12 * stats[3]) * dt * 256 / 1000;
        if ((flags & 0x10) != 0) {
            turn = turn * 3 / 2;
            r.speed -= 20 * dt;
        }
        if ((flags & 1) != 0) {
            r.heading -= turn;
        }
        if ((flags & 2) != 0) {
            r.heading += turn;
        }
        if ((flags & 8) != 0) {
            r.speed -= (40 + 8 * stats[4]) * dt;
        } else if ((flags & 4) != 0 && r.speed < top) {
            r.speed = Math.min(top, r.speed + (12 + 3 * stats[2]) * dt);
        } else {
            r.speed -= (r.speed > top ? 60 : 8) * dt;
        }
        r.speed = Math.max(0, r.speed);
        int angle = r.heading >> 8;
        r.x += (int) ((long) cos(angle) * r.speed * dt / 256000);
        r.y += (int) ((long) sin(angle) * r.speed * dt / 256000);
        passWaypoints(r);
    }

    /** Counts the waypoints a car reaches, the next one or one of the two after it. */
    private static void passWaypoints(Racer r)
    {
        for (int k = 2; k >= 0; k--) {
            int p = route[(r.next + k) % route.length];
            int dx = pointX[p] - (r.x >> 8), dy = pointY[p] - (r.y >> 8);
            if (dx * dx + dy * dy < (halfWidth + 20) * (halfWidth + 20)) {
                for (int i = 0; i <= k; i++) {
                    if ((r.next + i) % route.length == 0) {
                        r.passes++;
                        if (r.passes > lapCount && r.time == 0) {
                            r.time = raceTime;
                        }
                    }
                }
                r.next += k + 1;
                return;
            }
        }
    }

    /** Distance in pixels from a point to the nearest segment of the track's centre line. */
    private static int distanceToRoad(int x, int y)
    {
        long best = Long.MAX_VALUE;
        for (int i = 0; i < pointX.length; i++) {
            int j = (i + 1) % pointX.length;
            long ax = pointX[i], ay = pointY[i], bx = pointX[j] - ax, by = pointY[j] - ay;
            long px = x - ax, py = y - ay;
            long len = bx * bx + by * by;
            long t = Math.max(0, Math.min(len, px * bx + py * by));
            long ex = px * len - bx * t, ey = py * len - by * t;
            best = Math.min(best, (ex * ex + ey * ey) / (len * len));
        }
        return RaceGame.isqrt((int) Math.min(best, 1 << 22)) >> 4;
    }

    /** Orders the field: finishers by time, then by laps, waypoints and closeness to the next. */
    private static void rank()
    {
        for (int i = 0; i < racerCount; i++) {
            Racer r = racers[i];
            int p = route[r.next % route.length];
            int dx = pointX[p] - (r.x >> 8), dy = pointY[p] - (r.y >> 8);
            r.progress = r.time != 0 ? Long.MAX_VALUE - r.time
                    : ((long) r.passes * route.length + r.next % route.length) * 65536 - (dx * dx + dy * dy) / 16;
            r.position = 0;
        }
        for (int i = 0; i < racerCount; i++) {
            for (int j = 0; j < racerCount; j++) {
                if (racers[j].progress > racers[i].progress || racers[j].progress == racers[i].progress && j < i) {
                    racers[i].position++;
                }
            }
        }
    }

    /** Ends the race: racers[] in finishing order, times of those still driving 0. */
    private static void finish()
    {
        Racer[] order = new Racer[racerCount];
        for (int i = 0; i < racerCount; i++) {
            order[racers[i].position] = racers[i];
        }
        System.arraycopy(order, 0, racers, 0, racerCount);
        pauseState = -1;
        RaceGame.requestScreen(77);
    }

    private static void draw(Graphics g)
    {
        cameraX = (player.x >> 8) - 64;
        cameraY = (player.y >> 8) - 80;
        g.setClip(0, 0, 128, 160);
        g.setColor(0x207020);
        g.fillRect(0, 0, 128, 160);
        drawRoad(g, halfWidth + 3, 0xe0e0e0);
        drawRoad(g, halfWidth, 0x707070);
        // The start line across the road at the first waypoint.
        int angle = RaceGame.atan2Index(pointX[1] - pointX[0], pointY[1] - pointY[0]);
        int sx = pointX[0] - cameraX, sy = pointY[0] - cameraY;
        int nx = -sin(angle) * halfWidth >> 8, ny = cos(angle) * halfWidth >> 8;
        g.setColor(0xffffff);
        g.drawLine(sx + nx, sy + ny, sx - nx, sy - ny);
        for (int i = 0; i < racerCount; i++) {
            drawCar(g, racers[i]);
        }
        drawHud(g);
    }

    private static void drawRoad(Graphics g, int width, int color)
    {
        g.setColor(color);
        for (int i = 0; i < pointX.length; i++) {
            int j = (i + 1) % pointX.length;
            int x1 = pointX[i] - cameraX, y1 = pointY[i] - cameraY;
            int x2 = pointX[j] - cameraX, y2 = pointY[j] - cameraY;
            if (Math.max(x1, x2) < -width || Math.min(x1, x2) > 128 + width
                    || Math.max(y1, y2) < -width || Math.min(y1, y2) > 160 + width) {
                continue;
            }
            int angle = RaceGame.atan2Index(x2 - x1, y2 - y1);
            int nx = -sin(angle) * width >> 8, ny = cos(angle) * width >> 8;
            g.fillTriangle(x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 + nx, y2 + ny);
            g.fillTriangle(x2 + nx, y2 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny);
            g.fillArc(x1 - width, y1 - width, 2 * width, 2 * width, 0, 360);
        }
    }

    private static void drawCar(Graphics g, Racer r)
    {
        int x = (r.x >> 8) - cameraX, y = (r.y >> 8) - cameraY;
        if (x < -8 || x > 136 || y < -8 || y > 168) {
            return;
        }
        int a = r.heading >> 8;
        int x1 = x + (cos(a) * 7 >> 8), y1 = y + (sin(a) * 7 >> 8);
        int x2 = x + (cos(a + 100) * 5 >> 8), y2 = y + (sin(a + 100) * 5 >> 8);
        int x3 = x + (cos(a - 100) * 5 >> 8), y3 = y + (sin(a - 100) * 5 >> 8);
        g.setColor(teamColors[r.pilot / 2]);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        if (r == player) {
            g.setColor(0xffffff);
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x3, y3, x1, y1);
        }
    }

    /** Time top left, place top right, lap of lapCount at the bottom, and the countdown. */
    private static void drawHud(Graphics g)
    {
        RaceGame.hudFont.setText("");
        appendTime(RaceGame.hudFont, null, raceTime);
        RaceGame.hudFont.drawBuffer(g, 2, 2, 0);
        RaceGame.smallFont.setText("").append(player.position + 1);
        RaceGame.smallFont.drawBuffer(g, 126, 2, 8);
        int lap = Math.max(1, Math.min(lapCount, player.passes));
        RaceGame.menuFont.setText("LAP ").append(lap);
        RaceGame.menuFont.append("/").append(lapCount);
        RaceGame.menuFont.drawBuffer(g, 2, 158, 32);
        if (pauseState > 0) {
            RaceGame.smallFont.setText("").append(pauseState / 1000 + 1);
            RaceGame.smallFont.drawBuffer(g, 64, 40, 1);
        }
    }
}
