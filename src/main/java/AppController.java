/**
 * Drives startup, the app's lifecycle and the path between menus and game scenes, all through
 * numbered events. changeState handles platform events (start, background, foreground, stop
 * sound), and handleEvent handles events posted by menus, splash screens and Main.post. Startup
 * runs inside changeState(1), which waits on loadLock while handleEvent moves loadStage forward
 * through language choice, sound choice and the splash steps. Scenes go through prepareScene
 * (loading screen, resources, level) and then showScene (music, game screen). releaseResources and
 * restoreScreen lead back to the menus. The phase field records loading (1), menus (2) or game
 * (3), and background and foreground handling branch on it.
 */
public final class AppController
{
    // === Language configuration =========================================
    private static int languageIndex = -1;

    // === Loading state machine ==========================================
    private static int loadState = 1;
    /**
     * loadStage records startup progress as the event handler drives it: 3 and then 4 once the
     * language is applied, 5 after the sound choice, 6 while splash steps run and 7 when they end.
     * loadState above is set by changeState(1) to 4 after posting the language event, and to 5
     * when it waits for the splash to end.
     */
    private static int loadStage = 1;
    /**
     * Guards loadState, loadStage and loadStep, and carries the wait/notify handshake between
     * changeState(1) and events 5 to 8 in handleEvent.
     */
    private static Object loadLock = new Object();
    private static int loadStep = -1;

    // === Lifecycle state ================================================
    private boolean pendingSuspend = false;
    /**
     * pendingSuspend above records a background event that arrived during phase 1, so that the
     * loading path ends in the menus instead of the game.
     */
    private boolean foreground = true;
    /**
     * Music id that restoreScreen leaves for foreground event 3 to start while the app is in the
     * background; -1 means none.
     */
    private int pendingMusic = -1;
    /**
     * Set by background event 2 outside a game; restoreScreen shows it once and clears it, and
     * falls back to menu 0 when it is null.
     */
    private Screen savedScreen = null;

    /**
     * 1 while loading (set by the scene events and waitForLoader), 2 once restoreScreen shows a
     * menu, 3 once showScene shows the game.
     */
    public int phase = 1;

    // === Game state =====================================================
    public static boolean keepLevelState = false;
    /**
     * Set by event 12 so that the next resume (event 24) goes to scene 33 in mode 4; event 25
     * clears it so that the saved level is resumed instead.
     */
    private static boolean restartPending = false;
    /**
     * When this and keepLevelState are both false, populateMenu disables item 0 of menu 0.
     */
    public static boolean resumable = false;
    /**
     * When set, the next resume calls GameScreen.loadProgress before reading currentLevel, then
     * clears the flag.
     */
    public static boolean needsReset = false;

    /** The game screen, created on the first scene load */
    public static GameScreen gameScreen = null;

    /** Sound enabled flag */
    public static boolean soundEnabled = false;

    /** Set once the sounds are in the player */
    private boolean soundsLoaded = false;

    // === Sound resources loaded into the player =========================
    private static final int[] soundIds = {
        18, 19, 20, 21, -1, -1, 22
    };

    // === Music played when each scene starts ============================
    private static int[] sceneMusic = {
        18, 20, 21, -1, 20, -1, -1, 20, 21, -1,
        -1, 21, 20, -1, 18, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, -1,
        21, 21, -123, 21
    };

    // === Resources loaded for every scene ===============================
    private static final short[] commonIds = {
        -1, -1, 17, -1, -1, 7, 8, 9, 4, 2,
        10, -1, -1, -1
    };

    // === Scene-specific resources to load ===============================
    private static final short[][] sceneResourceIds = {
        {-1, -1, 6}, {-1, -1, 6, -1, -1, 15}, {-1, -1, 6, 15},
        {-1, -1, -1, 3}, {-1, -1, 6, -1},
        {-1, -1, -1, -1}, {-1, 3, -1, -1, -1, 6, -1},
        {-1, 3, -1, -1, -1, -1}, {3, -1, -1, -1}, {-1, 3, -1, -1, -1, -1},
        {-1, -1}, {-1, -1}, {-1, -1, -1},
        {-1, -1, -1, -1}, {-1, 6, 5}, {3},
        {3, 15}, {3, 15}, {3, 15}, {3, 15}, {3},
        {3, 15}, {3, 15}, {3, 15}, {3, 15},
        {3}, {3}, {3}, {3},
        {-1, -1, -1, 3, -1, -1, 6}, {3, -1, 6}, {3, -1}
    };

    // === All resources to release on scene change =======================
    private static final short[] cleanupIds = {
        -1, -1, -1, 3, -1, -1, -1, -1, -1, 4,
        -1, 7, 8, 9, 2, 16, 10, 1, -1, -1,
        17, -1, 14, 15, 6, -1, -1, -1, -1, -1,
        5, -1, -1, -1, -1
    };

    public AppController()
    {
    }

    /**
     * checkedIndex -1 means no language is stored yet, so literal English texts are used instead
     * of Resources.getText and the device locale picks the preselected item.
     */
    private Menu buildLanguageMenu(int checkedIndex)
    {
        Menu menu = new Menu(checkedIndex == -1 ? "Language" : Resources.getText(10), -1);
        // Passes 4, the event that stores menu.selected as the language and then applies it.
        menu.setCommand(0, checkedIndex == -1 ? "OK" : Resources.getText(0), 4, -1);

        if (checkedIndex >= 0)
            menu.setCommand(1, Resources.getText(2), 1, 1);

        String[] languages = Resources.getLanguages();
        // Keeps the first two characters of the platform locale, e.g. "en-US" gives "en", to
        // compare with the text after ';' in each entry.
        String deviceLang = System.getProperty("microedition.locale");
        if (deviceLang != null)
            deviceLang = deviceLang.substring(0, 2);

        for (int i = 0; i < languages.length; i++)
        {
            // Entries have the form "name;prefix"; without ';' the whole entry is the shown name,
            // and the entry can then only be selected by index.
            int semi = languages[i].indexOf(';');
            if (semi == -1) semi = languages[i].length();
            menu.addItem(new MenuItem(languages[i].substring(0, semi), menu.font, 3), -1);
            // Selects the entry at checkedIndex or, on first run, the first entry whose locale
            // part starts with the device prefix. Assigning checkedIndex below stops later entries
            // from matching: with "de" and the entries "Deutsch;de" and "Deutsch (AT);de", only
            // the first is selected.
            if (i == checkedIndex
                || (semi < languages[i].length() && checkedIndex == -1 && deviceLang != null
                    && languages[i].substring(semi + 1).startsWith(deviceLang)))
            {
                menu.select(i);
                checkedIndex = i;
            }
        }

        return menu;
    }

    public final void changeState(int event)
    {
        switch (event)
        {
            case 4: // stop sound playback
                Sound.stop();
                return;

            case 1: // start
                // Sound stays off until the player answers the sound question (events 6, 7 or 2).
                Sound.setEnabled(false);

                try
                {
                    // The first byte of record "L" is the stored language; any failure reading it
                    // gives -1, which leads to the language menu.
                    languageIndex = Main.readRecord("L")[0];
                }
                catch (Exception ex)
                {
                    languageIndex = -1;
                }
                // The menus that events 3 and 5 build need the controller.
                Menu.setController(this);
                // Event 3 shows the language menu and event 5 applies the stored language. They
                // run while this method goes on, and the waits below depend on that.
                Main.post(languageIndex == -1 ? 3 : 5, this);

                // Resources 12 and 11 are held only during startup and are unloaded once the first
                // menu is current.
                Resources.load(12);
                Resources.load(11);

                synchronized (loadLock)
                {
                    // State 4 tells the sound handler to start the splash steps; if sound was
                    // already chosen (its first blank step may be showing), post event 8 here.
                    loadState = 4;
                    if (loadStage >= 5)
                        Main.post(8, this);
                }

                Resources.load(13);
                Menu.scrollUpImage = 141;
                Menu.scrollDownImage = 142;
                // Starts from a reset game and deletes record "W"; resumable is set to whatever
                // loadProgress returns.
                GameScreen.resetGame();
                Main.deleteRecord("W");
                resumable = GameScreen.loadProgress();

                synchronized (loadLock)
                {
                    // Blocks until event 6 or 7 records the sound choice and raises loadStage to
                    // 5. The loop checks the stage again after each wake-up, so an early notify
                    // does no harm.
                    while (loadStage <= 4)
                    {
                        try
                        {
                            loadLock.wait();
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                }

                // Sounds load before the splash ends, and only if sound was chosen.
                if (Sound.isEnabled())
                    loadSounds();

                synchronized (loadLock)
                {
                    // State 5 makes the last step of event 8 notify. If the splash has already
                    // finished (stage 7), the loop never waits.
                    loadState = 5;
                    while (loadStage < 7)
                    {
                        try
                        {
                            loadLock.wait();
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                    restoreScreen();

                    // Polls every 50 ms until Main reports a Menu as current, so that resources 12
                    // and 11 are only unloaded after the menu has replaced the splash.
                    while (!(Main.getScreen() instanceof Menu))
                    {
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                    Resources.unload(12);
                    Resources.unload(11);
                }
                return;

            case 2: // moved to background
                foreground = false;
                // While loading (phase 1), only the request is remembered; the loading code checks
                // pendingSuspend later.
                if (phase == 1)
                {
                    pendingSuspend = true;
                    return;
                }
                pendingSuspend = false;
                // The game screen is not saved, because foreground event 3 posts event 11 instead
                // of returning to it. In mode 4 the message count is cleared, and an extra level
                // is reset.
                if (phase == 3)
                {
                    GameScreen.lockInput();
                    savedScreen = null;
                    if (GameScreen.mode == 4)
                    {
                        GameScreen.messageCount = 0;
                        GameScreen.messageShown = false;
                    }
                    if (GameScreen.inExtraLevel)
                        GameScreen.reset();
                }
                else
                {
                    savedScreen = Main.getScreen();
                }
                Main.setScreen(null);
                Sound.stop();
                return;

            case 3: // back in foreground
                foreground = true;
                // Starts the music that restoreScreen deferred while in the background.
                if (pendingMusic != -1)
                    Sound.play(pendingMusic, -1);
                // After a background event during loading, the rest is left to the loading path:
                // showScene posts event 11, and restoreScreen clears the flag.
                if (pendingSuspend)
                    return;
                GameScreen.redrawFlag = 2;
                // A game goes through event 11 back to the menus; any other screen is restored
                // directly.
                if (phase == 3)
                    Main.post(11, this);
                else
                    restoreScreen();
                return;
        }
    }

    /**
     * Handles numbered events from menus, splash screens and Main.post. Several cases run on into
     * the next one: 15 into 16, 14 into 20, 6 and 7 into 8, and 4 into 5. Events 2 and 4 read
     * menu.selected, so their source must be a Menu.
     */
    public final void handleEvent(int event, Object source)
    {
        Menu menu = (source instanceof Menu) ? (Menu) source : null;

        switch (event)
        {
            case 15: // delete saved data
                Main.deleteRecord("S");
                Main.deleteRecord("W");
                GameScreen.resetGame();
                keepLevelState = false;
                resumable = false;

            case 16: // show the menu matching the saved data
                // With saved data (record "S"), menu 2 is shown; otherwise the difficulty menu
                // opens with item 1 preselected.
                if (GameScreen.checkRecordStore("S"))
                    Main.setScreen(Menu.create(2));
                else
                {
                    Menu difficultyMenu = Menu.create(8);
                    difficultyMenu.select(1);
                    Main.setScreen(difficultyMenu);
                }
                return;

            case 14: // clear remembered state
                GameScreen.activeSide = 0;
                GameScreen.lightOn = false;
                GameScreen.stateRemembered = false;
                // Rewriting the event sends the shared block below into the new-game branch.
                event = 20; // fall through to new game

            case 20: // new game
            case 24: // resume game
            {
                int sceneId;
                phase = 1;
                resumable = true;
                GameScreen.introSprite = null;
                GameScreen.headerLabel = null;
                for (int i = 0; i < GameScreen.rowNameSprites.length; i++)
                    GameScreen.rowNameSprites[i] = null;
                for (int i = 0; i < GameScreen.extraRowNameSprites.length; i++)
                    GameScreen.extraRowNameSprites[i] = null;

                if (event == 20)
                {
                    keepLevelState = false;
                    // A new game always starts in scene 33, with records "S" and "W" deleted.
                    sceneId = 33;
                    Main.deleteRecord("S");
                    Main.deleteRecord("W");
                    GameScreen.resetGame();
                }
                else
                {
                    if (needsReset)
                    {
                        GameScreen.loadProgress();
                        needsReset = false;
                    }
                    if (restartPending)
                    {
                        GameScreen.currentLevel = 33;
                        GameScreen.mode = 4;
                        GameScreen.nextMode = 4;
                        GameScreen.loadedLevel = -1;
                        restartPending = false;
                    }
                    sceneId = GameScreen.currentLevel;
                }

                // resetLevel runs only once per load; later resumes keep the level state already
                // built.
                if (!keepLevelState)
                {
                    GameScreen.resetLevel(sceneId);
                    keepLevelState = true;
                }

                // showScene either shows the game or, if the app went to the background during
                // loading, posts event 11.
                prepareScene(sceneId);
                showScene(sceneId);
            }
            return;

            case 6: // enable sound
            case 7: // disable sound
                synchronized (loadLock)
                {
                    // Records the answer and raises loadStage to 5, which wakes changeState(1)
                    // from its first wait.
                    soundEnabled = (event == 6);
                    Sound.setEnabled(event == 6);
                    loadStage = 5;
                    loadLock.notify();

                    // From state 4 the splash steps start at step 1; before it, step 0 shows a
                    // blank screen and startup posts event 8 for the rest. No break, so event 8
                    // runs next.
                    loadStep = (loadState == 4) ? 0 : -1;
                }

            case 8: // next step of the splash sequence
                // One step per event. Step 0 is a plain white screen with no follow-up; step 1 is
                // image 140 on white for 2000 ms; step 2 is plain frame 139 on black for 3000 ms.
                // Steps 1 and 2 each raise event 8 again, so starting from 0 the order is 1, 2,
                // finish.
                if (loadStep < 2)
                {
                    loadStage = 6;
                    loadStep++;
                    int[] splashFrames = {-1, 140, 139};
                    int[] splashColors = {0xffffff, 0xffffff, 0};
                    int[] splashTimes = {0, 2000, 3000};
                    SplashScreen splash =
                        loadStep == 1
                            ? SplashScreen.createImage(splashFrames[loadStep], splashColors[loadStep])
                            : SplashScreen.createPlain(splashFrames[loadStep], splashColors[loadStep]);
                    if (loadStep > 0)
                    {
                        splash.nextEvent = 8;
                        splash.duration = splashTimes[loadStep];
                    }
                    Main.setScreen(splash);
                    return;
                }
                // After step 2, the current splash stops raising event 8, and stage 7 ends
                // startup's second wait.
                if (Main.getScreen() instanceof SplashScreen)
                    ((SplashScreen) Main.getScreen()).nextEvent = -1;
                synchronized (loadLock)
                {
                    loadStage = 7;
                    if (loadState == 5)
                        loadLock.notify();
                }
                return;

            case 4: // store the chosen language
            {
                // Stores the index as one byte in record "L"; a failed write is ignored, so the
                // choice then lasts only for this run.
                languageIndex = menu.selected;
                try
                {
                    Main.writeRecord(new byte[]{ (byte) languageIndex }, "L");
                }
                catch (Exception ignored)
                {
                }
            }
            case 5: // apply the language and show the next menu
            {
                SplashScreen loadingScreen = SplashScreen.createLoading(-1);
                Main.setScreen(loadingScreen);

                Resources.setLanguage(languageIndex);
                Resources.unload(0);
                Resources.load(0);
                GameScreen.introSprite = null;

                // During startup, loadStage ends at 4, which keeps changeState(1) waiting, and
                // menu 3 follows; later, menu 1 is shown. If a background event saved the loading
                // screen, savedScreen is switched to the new menu.
                if (loadState != 5)
                {
                    synchronized (loadLock)
                    {
                        loadStage = 3;
                        loadStage = 4;
                        Menu nextMenu = Menu.create(3);
                        Main.setScreen(nextMenu);
                        if (savedScreen == loadingScreen)
                            savedScreen = nextMenu;
                    }
                }
                else
                {
                    Menu nextMenu = Menu.create(1);
                    Main.setScreen(nextMenu);
                    if (savedScreen == loadingScreen)
                        savedScreen = nextMenu;
                }
            }
            return;

            case 10:
                Main.exit();
                return;

            case 9: // replay the current music
                if (GameScreen.musicId >= 0)
                    Sound.play(GameScreen.musicId, GameScreen.musicLoops);
                return;

            case 27: // enter scene 33, remembering the current state
                phase = 1;
                GameScreen.headerLabel = null;
                for (int i = 0; i < GameScreen.extraRowNameSprites.length; i++)
                    GameScreen.extraRowNameSprites[i] = null;

                if (!GameScreen.stateRemembered)
                {
                    // The game is saved only when a board exists, the level is not 33 and no "W"
                    // record exists. Mode, next mode and level are remembered only once, so
                    // entering scene 33 again does not overwrite them with scene 33's values.
                    if (GameScreen.board != null && GameScreen.currentLevel != 33 && !GameScreen.checkRecordStore("W"))
                        GameScreen.saveGame();
                    GameScreen.rememberedMode = GameScreen.mode;
                    GameScreen.rememberedNextMode = GameScreen.nextMode;
                    GameScreen.rememberedLevel = GameScreen.currentLevel;
                    GameScreen.stateRemembered = true;
                    GameScreen.messageCount = 0;
                    GameScreen.messageShown = false;
                }
                GameScreen.currentLevel = 33;
                GameScreen.mode = 4;
                GameScreen.nextMode = 4;
                GameScreen.activeSide = 1;
                GameScreen.introScroll = 0;
                GameScreen.selectedRow[1] = 0;
                GameScreen.selectionY[1] = 0;
                GameScreen.listState[1] = 0;
                GameScreen.loadedLevel = -1;
                GameScreen.resetLevel(33);
                prepareScene(33);
                GameScreen.lightOn = false;
                showScene(33);
                return;

            case 26: // release resources
                waitForLoader();
                releaseResources();
                return;

            case 23: // restore the remembered state and resume
                // Returns to the mode and level remembered by event 27, if any, then resumes on
                // side 0 through event 24.
                if (GameScreen.stateRemembered)
                {
                    GameScreen.mode = GameScreen.rememberedMode;
                    GameScreen.nextMode = GameScreen.rememberedNextMode;
                    GameScreen.currentLevel = GameScreen.rememberedLevel;
                    GameScreen.stateRemembered = false;
                }
                GameScreen.activeSide = 0;
                Main.post(24, this);
                return;

            case 17: // difficulty 0 (easy)
                GameScreen.difficulty = 0;
                // Each difficulty choice posts event 14, which clears remembered state and starts
                // a new game.
                Main.post(14, this);
                return;

            case 18: // difficulty 1 (normal)
                GameScreen.difficulty = 1;
                Main.post(14, this);
                return;

            case 19: // difficulty 2 (hard)
                GameScreen.difficulty = 2;
                Main.post(14, this);
                return;

            case 2: // apply the sound choice
            {
                // An item value of 1 turns sound on, and any other value turns it off. When on,
                // sounds load behind a loading screen, music 18 starts and the same menu returns.
                int enable = menu.getItemValue(menu.selected);
                soundEnabled = enable == 1;
                Sound.setEnabled(soundEnabled);

                if (Sound.isEnabled())
                {
                    Main.setScreen(SplashScreen.createLoading(-1));
                    loadSounds();
                    Sound.play(18, -1);
                    Main.setScreen(menu);
                }
            }
            return;

            case 3: // show language selection initial menu
                Main.setScreen(buildLanguageMenu(languageIndex));
                return;

            case 25: // resume without restarting
                restartPending = false;
                Main.post(24, this);
                return;

            case 13:
                Main.post(11, this);
                return;

            case 12: // release resources and prepare a restart
            {
                // Sound 22 plays once. keepLevelState false lets the next resume call resetLevel
                // again, and restartPending sends that resume to scene 33.
                waitForLoader();
                releaseResources();
                GameScreen.loadProgress();
                Sound.play(22, 1);
                GameScreen.loadedLevel = -1;
                keepLevelState = false;
                restartPending = true;
                Main.setScreen(Menu.create(6));
                return;
            }

            case 11: // release resources and return to the menu
                waitForLoader();
                releaseResources();
                restoreScreen();
                return;

            case 28: // no-op
                return;

            default:
        }
    }

    /**
     * Unless a splash is already current, shows a loading screen, stops sound and polls every 50
     * ms until Main reports it as current.
     */
    private void waitForLoader()
    {
        phase = 1;
        if (!(Main.getScreen() instanceof SplashScreen))
        {
            Main.setScreen(SplashScreen.createLoading(-1));
            Sound.stop();
            while (!(Main.getScreen() instanceof SplashScreen))
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }
    }

    /**
     * Menu 0 disables item 3 for an inactive player or a pending stage return, outside modes 0 and
     * 4 and extra levels, and disables item 0 when there is nothing to resume. Menu 1 gains an
     * item titled with the language menu's text 10 and shows the sound state. Menu 5 gets its
     * formatted text.
     */
    public final void populateMenu(Menu menu, int menuId)
    {
        if (menuId == 0)
        {
            if ((!GameScreen.active[GameScreen.currentPlayer] || GameScreen.stageReturnLevel >= 0)
                && GameScreen.mode != 0 && GameScreen.mode != 4 && !GameScreen.inExtraLevel)
                menu.disableItem(3);
            if (!resumable && !keepLevelState)
                menu.disableItem(0);
            menu.select(0);
        }
        if (menuId == 1)
        {
            menu.addItem(new MenuItem(Resources.getText(10), menu.font, 3), 3);
            menu.setItemValue(0, Sound.isEnabled() ? 1 : 0);
        }
        if (menuId == 5)
            menu.setItemText(0, Resources.format(26, new String[]{ "v1.20" }));
    }

    // === Private helpers ================================================

    private void loadSounds()
    {
        // Runs at most once, however often sound is turned on; -1 entries are skipped, and each
        // sound's resource is unloaded once the player has its bytes.
        if (soundsLoaded)
            return;
        soundsLoaded = true;

        for (int i = 0; i < soundIds.length; i++)
        {
            int id = soundIds[i];
            if (id >= 0)
            {
                Resources.load(id);
                Sound.load((byte[]) Resources.get(id), id);
                Resources.unload(id);
            }
        }
    }

    /**
     * Starts music 18 now, or leaves it in pendingMusic when in the background. It then shows
     * savedScreen once, or menu 0, and enters phase 2.
     */
    private void restoreScreen()
    {
        if (foreground)
        {
            pendingMusic = -1;
            Sound.play(18, -1);
        }
        else
        {
            pendingMusic = 18;
        }

        if (savedScreen == null)
            Main.setScreen(Menu.create(0));
        else
        {
            Main.setScreen(savedScreen);
            savedScreen = null;
        }

        phase = 2;
        pendingSuspend = false;
    }

    private void showScene(int sceneId)
    {
        // A background event during loading ends here: event 11 releases resources and returns to
        // the menus.
        if (pendingSuspend)
        {
            Main.post(11, this);
            return;
        }

        GameScreen.resetState();
        if (foreground)
        {
            int musicId;
            GameScreen.musicDelay = -1;
            // Negative sceneMusic entries fall back to music 20, except -123, which sets no music.
            // For example, scene 3 (-1) plays 20 and scene 32 (-123) plays nothing. Music is only
            // set while in the foreground.
            if ((musicId = sceneMusic[sceneId]) < 0 && musicId != -123)
                musicId = 20;
            if (musicId >= 0)
            {
                GameScreen.musicId = musicId;
                GameScreen.musicLoops = -1;
                GameScreen.musicDelay = 1500;
            }
        }
        Main.setScreen(gameScreen);
        phase = 3;
        refreshMenu();
    }

    private void loadSceneResources(int sceneId)
    {
        // Mode 3 loads the stage script's list, except for scripts 8 to 11, which load nothing.
        // Mode 4 loads 14, 16 and 7. Any other mode loads the common list, 3, 16 and the scene's
        // own list. Negative ids are always skipped.
        if (GameScreen.nextMode == 3)
        {
            switch (GameScreen.stageScriptIndex)
            {
                case 10:
                case 8:
                case 9:
                case 11:
                    return;
                default:
            }
            int[] ids = GameScreen.stageResourceIds[GameScreen.stageScriptIndex];
            for (int i = 0; i < ids.length; i++)
                if (ids[i] >= 0)
                    Resources.load(ids[i]);
            return;
        }

        if (GameScreen.nextMode == 4)
        {
            Resources.load(14);
            Resources.load(16);
            Resources.load(7);
            return;
        }

        for (int i = 0; i < commonIds.length; i++)
            if (commonIds[i] >= 0)
                Resources.load(commonIds[i]);
        Resources.load(3);
        Resources.load(16);

        // sceneId must be below sceneResourceIds.length, which is 32, though sceneMusic holds 34
        // entries.
        for (int i = 0; i < sceneResourceIds[sceneId].length; i++)
            if (sceneResourceIds[sceneId][i] >= 0)
                Resources.load(sceneResourceIds[sceneId][i]);
    }

    private void releaseResources()
    {
        // Drops the back buffer, unloads every non-negative id in cleanupIds, then suggests a
        // garbage collection.
        GameScreen.bufferImage = null;
        GameScreen.bufferGraphics = null;
        for (int i = 0; i < cleanupIds.length; i++)
            if (cleanupIds[i] >= 0)
                Resources.unload(cleanupIds[i]);
        System.gc();
    }

    private void prepareScene(int sceneId)
    {
        SplashScreen loadingScreen = SplashScreen.createLoading(-1);
        Main.setScreen(loadingScreen);

        Sound.stop();
        // Loading starts only once Main reports the splash as current; the game screen is created
        // once and then reused.
        while (!(Main.getScreen() instanceof SplashScreen))
        {
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException ignored)
            {
            }
        }

        if (gameScreen == null)
            gameScreen = new GameScreen();
        loadSceneResources(sceneId);
        GameScreen.loadLevel(sceneId);
    }

    public static final void refreshMenu()
    {
        // Clears both labels. Slot 0 then gets text 3 while messages are pending, or slots 0 and 1
        // get texts 0 and 2 in mode 4. Needs gameScreen, which prepareScene creates.
        gameScreen.setLabel(null, 0);
        gameScreen.setLabel(null, 1);

        if (GameScreen.messageCount > 0)
        {
            gameScreen.setLabel(Resources.getText(3), 0);
            return;
        }

        if (GameScreen.mode == 4)
        {
            gameScreen.setLabel(Resources.getText(0), 0);
            gameScreen.setLabel(Resources.getText(2), 1);
        }
    }
}
