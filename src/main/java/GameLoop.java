/**
 * Drives the game on its own thread, sleeping 100 ms per frame and working directly on fields of
 * GameCanvas. Each frame sets the page indicator, triggers a garbage collection every 30 frames,
 * sleeps, and then takes one path: resume from pause on the soft key, run the open shop dialog,
 * advance a screen transition, or run the current screen's logic. resetKeys and a synchronous
 * repaint close every frame while running stays true, and screen 99 ends the loop and exits the
 * MIDlet.
 */
public class GameLoop extends Thread{

    /**
     * Sleep per frame; the real frame period is this plus the time the frame's work takes.
     */
    private static final long FRAME_MS = 100l;
    
    GameCanvas canvas;
    /**
     * Frame counter for the periodic System.gc call; it wraps to 0 after 9999.
     */
    int gcCounter = 0;
    BnbMIDlet midlet;

    public GameLoop(GameCanvas canvas, BnbMIDlet midlet){
        this.canvas=canvas;
        this.midlet=midlet;
    }

    private void sleepFor(long millis){
        try{
            Thread.sleep(millis);
        } catch(InterruptedException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the screen transition as a countdown of transition from 3 to 0. transitionStyle
     * indexes both tables, so it must be 0..12.
     */
    public void updateTransition(){
        // Per-style thresholds and increments: a timed phase ends once transitionStep exceeds
        // frameDelays[style], growing by frameSteps[style] per frame; style 0 adds 2 against 16,
        // so it ends at 18 after 9 frames.
        int[] frameDelays = {16,5,33,16,8,16,32,32,15,4,18,78,52};
        int[] frameSteps = {2,1,4,1,1,1,1,1,1,1,1,1,2};
        if(canvas.transition== 3){
            // Styles 10 to 12 halve the threshold in this phase only: style 11 adds 1 against 78 /
            // 2 = 39 and ends after 40 frames, but uses the full 78 in phase 1.
            if(canvas.transitionStyle == 10 || canvas.transitionStyle == 11 || canvas.transitionStyle == 12){
                canvas.transitionStep += frameSteps[canvas.transitionStyle];
                if(canvas.transitionStep > frameDelays[canvas.transitionStyle] / 2){
                    canvas.transition -= 1;
                    canvas.transitionStep = 0;
                }
            } else{
                canvas.transitionStep += frameSteps[canvas.transitionStyle];
                if(canvas.transitionStep > frameDelays[canvas.transitionStyle]){
                    canvas.transition -= 1;
                    canvas.transitionStep = 0;
                }
            }
        } else if(canvas.transition == 2){
            // Phase 2 loads the target screen's images one slice per frame, passing steps 1 to 20,
            // and switches screens at 20.
            canvas.transitionStep += 1;
            switch(canvas.nextScreen){
                case 1:{
                    canvas.loadMenuImages(canvas.transitionStep);
                    if(canvas.transitionStep == 20){
                        canvas.transition -= 1;
                        canvas.screen = canvas.nextScreen;
                        // nextScreen is parked at -99 once the switch is done.
                        canvas.nextScreen = -99;
                        canvas.transitionStep = 0;
                        canvas.mainState = 0;
                        canvas.cameraTimer = 0;
                        canvas.sceneCtl.playMusic(0);
                        canvas.sceneCtl.startMusicLoop();
                    }
                    break;
                }
                case 2:{
                    canvas.loadSelectionImages(canvas.transitionStep);
                    if(canvas.transitionStep == 20){
                        canvas.transition -= 1;
                        canvas.screen = canvas.nextScreen;
                        canvas.nextScreen = -99;
                        canvas.transitionStep = 0;
                        canvas.resetSelection();
                    }
                    break;
                }
                case 3:{
                    // Entering the game screen while already on it skips reloading stage images
                    // but still reloads the level.
                    if(canvas.screen != 3)
                        canvas.loadStageImages(canvas.transitionStep);
                    if(canvas.transitionStep == 20){
                        canvas.transition -= 1;
                        canvas.screen = canvas.nextScreen;
                        canvas.nextScreen = -99;
                        canvas.transitionStep = 0;
                        canvas.loadLevel();
                    }
                    break;
                }
            }
        } else if(canvas.transition == 1){
            // Phase 1 counts like phase 3 without halving; reaching 0 hands the next frames back
            // to the screen logic.
            canvas.transitionStep += frameSteps[canvas.transitionStyle];
            if(canvas.transitionStep > frameDelays[canvas.transitionStyle]){
                canvas.transitionStep = 0;
                canvas.transition -= 1;
            }
        }
    }
    
    public void run(){
        while(canvas.running){
            // Reset each frame so screens other than 1 to 3 draw indicator state 0; with
            // lastLineIndex 9 and linesPerPage 4 the last page index is 2.
            canvas.scrollFrame = 0;
            if(canvas.screen == 1 || canvas.screen == 2 || canvas.screen == 3){
                // scrollFrame is 3 when the paged text has one page only, 2 on its first page, 1 on
                // its last page and 0 otherwise.
                if(canvas.pageIndex == 0 && canvas.pageIndex == canvas.lastLineIndex / canvas.linesPerPage)
                    canvas.scrollFrame = 3;
                else if(canvas.pageIndex == 0)
                    canvas.scrollFrame = 2;
                else if(canvas.pageIndex == canvas.lastLineIndex / canvas.linesPerPage)
                    canvas.scrollFrame = 1;
                else
                    canvas.scrollFrame = 0;
            }
            gcCounter++;
            // At the wrap frame no collection runs, and the next one comes when the count reaches
            // 30.
            if(gcCounter > 9999)
                gcCounter = 0;
            else if(gcCounter % 30 == 0)
                System.gc();
            sleepFor(FRAME_MS);
            // While paused only the soft key is handled, to resume play.
            if(canvas.paused){
                if(canvas.keySoft == 1){
                    canvas.paused = false;
                    if(canvas.screen != 3){
                        // Outside the game screen, menu music restarts only on screens other than
                        // 0, 5, 6 and -1 with no dialog open, and only with the transition at 0 or
                        // 1 or the menu or selection involved; the saved text is re-wrapped either
                        // way.
                        if(canvas.screen != 6 && canvas.screen != 5 && canvas.screen != -1 && canvas.screen != 0 && !canvas.dialogOpen)
                            if(canvas.transition == 0 || canvas.transition == 1 || canvas.screen == 1 || canvas.nextScreen == 1 || canvas.screen == 2){
                                canvas.sceneCtl.playMusic(0);   // back to the logo music
                                canvas.sceneCtl.startMusicLoop();
                            }
                        canvas.wrapText(canvas.savedText, canvas.dialogY, canvas.dialogLineSpacing);
                    } else{

                        // In game states 2 and 3 the level music is not restarted; state 5 reopens
                        // the purchase offer held in dialogFrame.
                        if(canvas.gameState != 2  &&  canvas.gameState != 3){
                            // The level id divided by 10 picks the music track that playMusic
                            // loads.
                            canvas.sceneCtl.playMusic(GameCanvas.levelIds[canvas.levelIndex] / 10);
                            canvas.sceneCtl.restartMusicLoop();
                        }
                        if(canvas.gameState == 5)
                            canvas.startPurchase(canvas.dialogFrame + 2);
                    }
                }
            } else{
                if(canvas.dialogOpen){
                    // handleShop runs every frame the dialog is open, before the arrow and soft
                    // keys below are read.
                    canvas.handleShop();
                    if(canvas.screen == 3)
                        if(canvas.gameState == 5)
                            if(canvas.keyLeft == 1){
                                // Switching offers is allowed only at dialogStep 0 and not in the
                                // revive purchase.
                                if(canvas.dialogStep == 0 && canvas.purchaseType != 1){
                                    // Left steps dialogFrame down, wrapping 0 to 4 and jumping
                                    // over 2, so frames cycle 4, 3, 1, 0 and startPurchase gets 6,
                                    // 5, 3 or 2.
                                    canvas.dialogFrame = --canvas.dialogFrame < 0 ? 4 : canvas.dialogFrame;
                                    if(canvas.dialogFrame == 2)
                                        canvas.dialogFrame = 1;
                                    canvas.startPurchase(canvas.dialogFrame + 2);
                                }
                            } else {
                                if(canvas.keyRight == 1){
                                    if(canvas.dialogStep == 0 && canvas.purchaseType != 1){
                                        // Right mirrors this: 0, 1, 3, 4 and back to 0, skipping
                                        // 2.
                                        canvas.dialogFrame = ++canvas.dialogFrame > 4 ? 0 : canvas.dialogFrame;
                                        if(canvas.dialogFrame == 2)
                                            canvas.dialogFrame = 3;
                                        canvas.startPurchase(canvas.dialogFrame + 2);
                                    }
                                } else {
                                    if(canvas.keySoft == 1){
                                        if(canvas.purchaseType == 1){
                                            // In the revive purchase, the outcome depends on
                                            // dialogStep. A step of 2 resumes the level music;
                                            // otherwise the lose effect plays.
                                            if(canvas.dialogStep == 2){
                                                canvas.gameState = 1;
                                                canvas.sceneCtl.playMusic(GameCanvas.levelIds[canvas.levelIndex] / 10);
                                                canvas.sceneCtl.restartMusicLoop();
                                                canvas.dialogOpen = false;
                                                canvas.dialogFrame = 0;
                                            } else{
                                                // dialogOpen was true when this branch was entered,
                                                // so this step and the one in the non-revive branch
                                                // run only if it has been cleared since.
                                                if(!canvas.dialogOpen){
                                                    canvas.gameState = 3;
                                                    canvas.sceneCtl.playLoseEffect();
                                                }
                                            }
                                        } else{
                                            if(!canvas.dialogOpen){
                                                canvas.gameState = 1;
                                                canvas.sceneCtl.playMusic(GameCanvas.levelIds[canvas.levelIndex] / 10);
                                                canvas.sceneCtl.restartMusicLoop();
                                                canvas.dialogFrame = 0;
                                            }
                                        }
                                    }
                                }
                            }
                } else{
                    // A running transition takes the whole frame; screen logic waits until
                    // transition is back at 0.
                    if(canvas.transition != 0) updateTransition();
                    else{
                        switch(canvas.screen){
                            case 0:{
                                // Screen 0 loads menu images one slice per frame; starting from
                                // the 0 that screen -1 leaves, it reaches the menu after 30
                                // frames.
                                canvas.introTimer += 1;
                                canvas.loadMenuImages(canvas.introTimer);
                                if(canvas.introTimer == 30){
                                    canvas.screen = 1;
                                    canvas.releaseStartImages();
                                    canvas.sceneCtl.startMusicLoop();
                                }
                                break;
                            }
                            case 1:{
                                canvas.updateMenuInput();
                                break;
                            }
                            case 2:{
                                canvas.updateSelection();
                                break;
                            }
                            case 3:{
                                canvas.updateGame();
                                break;
                            }
                            case 99:{
                                // Clearing running ends the loop after this frame and skips the
                                // final repaint.
                                canvas.running = false;
                                midlet.exit();
                                break;
                            }
                            case -1:{
                                // Once introTimer hits 31 it is set back to 30, so from then on
                                // the soft keys are checked every frame: the left soft key turns
                                // sound on, the other turns it off, and both move to screen 0 with
                                // the timer reset.
                                canvas.introTimer += 1;
                                if(canvas.introTimer == 31){
                                    canvas.introTimer = 30;
                                    if(canvas.keyLeftSoft == 1){
                                        GameCanvas.soundState = true;
                                        canvas.screen = 0;
                                        canvas.releaseStartImages();
                                        canvas.introTimer = 0;
                                        
                                    }else if(canvas.keySoft == 1){
                                        GameCanvas.soundState = false;
                                        canvas.screen = 0;
                                        canvas.releaseStartImages();
                                        canvas.introTimer = 0;
                                    }
                                }
                                // introSeen copies soundState on every frame spent on this screen.
                                canvas.introSeen = GameCanvas.soundState;
                                break;
                            }
                            default: break;
                        }
                    }
                }
            }
            // Runs once per frame after all key checks, whichever path the frame took.
            canvas.resetKeys();
            if(canvas.running){
                // serviceRepaints blocks until the requested paint is done, so drawing finishes
                // before the next frame starts.
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }
}
