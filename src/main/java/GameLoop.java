/**
 * Fixed-step game thread. Each pass updates one frame, sleeps 100 ms and repaints, which is about
 * 10 frames per second.
 */
public class GameLoop extends Thread{

    private static final long FRAME_MS = 100l;
    
    GameCanvas canvas;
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
     * Runs the screen transition as a countdown of transitionStage from 3 to 0. transitionType
     * indexes both tables, so it must be 0..12.
     */
    public void updateTransition(){
        int[] frameDelays = {16,5,33,16,8,16,32,32,15,4,18,78,52};
        int[] frameSteps = {2,1,4,1,1,1,1,1,1,1,1,1,2};
        if(canvas.transitionStage== 3){
            if(canvas.transitionType == 10 || canvas.transitionType == 11 || canvas.transitionType == 12){
                // Types 10..12 wait only half their delay. For type 12, the step is 2 and the
                // delay is 52/2 = 26, so the stage ends on the 14th tick when the timer reaches
                // 28.
                canvas.transitionTimer += frameSteps[canvas.transitionType];
                if(canvas.transitionTimer > frameDelays[canvas.transitionType] / 2){
                    canvas.transitionStage -= 1;
                    canvas.transitionTimer = 0;
                }
            } else{
                canvas.transitionTimer += frameSteps[canvas.transitionType];
                if(canvas.transitionTimer > frameDelays[canvas.transitionType]){
                    canvas.transitionStage -= 1;
                    canvas.transitionTimer = 0;
                }
            }
        } else if(canvas.transitionStage == 2){
            // Stage 2 always lasts 20 ticks. It then switches to nextScreen and sets it to the -99
            // sentinel.
            canvas.transitionTimer += 1;
            switch(canvas.nextScreen){
                case 1:{
                    canvas.fadeIntro(canvas.transitionTimer);
                    if(canvas.transitionTimer == 20){
                        canvas.transitionStage -= 1;
                        canvas.screen = canvas.nextScreen;
                        canvas.nextScreen = -99;
                        canvas.transitionTimer = 0;
                        canvas.subState = 0;
                        canvas.sound.playMusic(0);
                        canvas.sound.startMusicLoop();
                    }
                    break;
                }
                case 2:{
                    canvas.drawSceneFade(canvas.transitionTimer);
                    if(canvas.transitionTimer == 20){
                        canvas.transitionStage -= 1;
                        canvas.screen = canvas.nextScreen;
                        canvas.nextScreen = -99;
                        canvas.transitionTimer = 0;
                        canvas.beginScreen();
                    }
                    break;
                }
                case 3:{
                    if(canvas.screen != 3)
                        canvas.drawMenuFade(canvas.transitionTimer);
                    if(canvas.transitionTimer == 20){
                        canvas.transitionStage -= 1;
                        canvas.screen = canvas.nextScreen;
                        canvas.nextScreen = -99;
                        canvas.transitionTimer = 0;
                        canvas.enterGame();
                    }
                    break;
                }
            }
        } else if(canvas.transitionStage == 1){
            canvas.transitionTimer += frameSteps[canvas.transitionType];
            if(canvas.transitionTimer > frameDelays[canvas.transitionType]){
                canvas.transitionTimer = 0;
                canvas.transitionStage -= 1;
            }
        }
    }
    
    public void run(){
        while(canvas.running){
            canvas.scrollEdge = 0;
            if(canvas.screen == 1 || canvas.screen == 2 || canvas.screen == 3){
                // scrollEdge is 3 when the view is at both ends at once (the map fits on screen),
                // 2 at the start, 1 at the end and 0 otherwise.
                if(canvas.scrollPos == 0 && canvas.scrollPos == canvas.mapPixels / canvas.scrollStep)
                    canvas.scrollEdge = 3;
                else if(canvas.scrollPos == 0)
                    canvas.scrollEdge = 2;
                else if(canvas.scrollPos == canvas.mapPixels / canvas.scrollStep)
                    canvas.scrollEdge = 1;
                else
                    canvas.scrollEdge = 0;
            }
            gcCounter++;
            // Requests garbage collection every 30 frames, about every 3 seconds. The counter
            // wraps before 10000.
            if(gcCounter > 9999)
                gcCounter = 0;
            else if(gcCounter % 30 == 0)
                System.gc();
            sleepFor(FRAME_MS);
            // While paused, only select is checked. It resumes play and restores the music and
            // scene that fit the current screen.
            if(canvas.paused){
                if(canvas.selectPressed == 1){
                    canvas.paused = false;
                    if(canvas.screen != 3){
                        if(canvas.screen != 6 && canvas.screen != 5 && canvas.screen != -1 && canvas.screen != 0 && !canvas.dialogOpen)
                            if(canvas.transitionStage == 0 || canvas.transitionStage == 1 || canvas.screen == 1 || canvas.nextScreen == 1 || canvas.screen == 2){
                                canvas.sound.playMusic(0);   // back to the logo music
                                canvas.sound.startMusicLoop();
                            }
                        canvas.restoreScene(canvas.sceneId, canvas.sceneArg, canvas.sceneFlag);
                    } else{

                        if(canvas.menuMode != 2  &&  canvas.menuMode != 3){
                            // The level time divided by 10 picks the music track that playMusic
                            // loads.
                            canvas.sound.playMusic(GameCanvas.levelTimes[canvas.levelIndex] / 10);
                            canvas.sound.restartMusicLoop();
                        }
                        if(canvas.menuMode == 5)
                            canvas.showMenuItem(canvas.menuCursor + 2);
                    }
                }
            } else{
                if(canvas.dialogOpen){
                    canvas.updateDialog();
                    if(canvas.screen == 3)
                        if(canvas.menuMode == 5)
                            if(canvas.upPressed == 1){
                                if(canvas.inputCount == 0 && canvas.inputLocked != 1){
                                    // The cursor runs 0..4 with wrap-around, and item 2 is always
                                    // skipped. Going up from 3 lands on 1, and going down from 1
                                    // lands on 3.
                                    canvas.menuCursor = --canvas.menuCursor < 0 ? 4 : canvas.menuCursor;
                                    if(canvas.menuCursor == 2)
                                        canvas.menuCursor = 1;
                                    canvas.showMenuItem(canvas.menuCursor + 2);
                                }
                            } else {
                                if(canvas.downPressed == 1){
                                    if(canvas.inputCount == 0 && canvas.inputLocked != 1){
                                        canvas.menuCursor = ++canvas.menuCursor > 4 ? 0 : canvas.menuCursor;
                                        if(canvas.menuCursor == 2)
                                            canvas.menuCursor = 3;
                                        canvas.showMenuItem(canvas.menuCursor + 2);
                                    }
                                } else {
                                    if(canvas.selectPressed == 1){
                                        if(canvas.inputLocked == 1){
                                            // With input locked, the outcome depends on
                                            // inputCount. A count of 2 resumes the level music;
                                            // otherwise the lose effect plays.
                                            if(canvas.inputCount == 2){
                                                canvas.menuMode = 1;
                                                canvas.sound.playMusic(GameCanvas.levelTimes[canvas.levelIndex] / 10);
                                                canvas.sound.restartMusicLoop();
                                                canvas.dialogOpen = false;
                                                canvas.menuCursor = 0;
                                            } else{
                                                if(!canvas.dialogOpen){
                                                    canvas.menuMode = 3;
                                                    canvas.sound.playLoseEffect();
                                                }
                                            }
                                        } else{
                                            if(!canvas.dialogOpen){
                                                canvas.menuMode = 1;
                                                canvas.sound.playMusic(GameCanvas.levelTimes[canvas.levelIndex] / 10);
                                                canvas.sound.restartMusicLoop();
                                                canvas.menuCursor = 0;
                                            }
                                        }
                                    }
                                }
                            }
                } else{
                    // While a transition runs, the normal per-screen update is skipped.
                    if(canvas.transitionStage != 0) updateTransition();
                    else{
                        switch(canvas.screen){
                            case 0:{
                                canvas.screenTimer += 1;
                                canvas.fadeIntro(canvas.screenTimer);
                                // The intro fades for 30 frames before the game starts.
                                if(canvas.screenTimer == 30){
                                    canvas.screen = 1;
                                    canvas.startGame();
                                    canvas.sound.startMusicLoop();
                                }
                                break;
                            }
                            case 1:{
                                canvas.updateGame();
                                break;
                            }
                            case 2:{
                                canvas.updateMenuScreen();
                                break;
                            }
                            case 3:{
                                canvas.updateOver();
                                break;
                            }
                            // Screen 99 ends the loop and the MIDlet.
                            case 99:{
                                canvas.running = false;
                                midlet.exit();
                                break;
                            }
                            case -1:{
                                canvas.screenTimer += 1;
                                // Once the timer first reaches 31 it is put back to 30, so from
                                // then on the sound choice is checked on every frame.
                                if(canvas.screenTimer == 31){
                                    canvas.screenTimer = 30;
                                    if(canvas.soundOption == 1){
                                        GameCanvas.soundEnabled = true;
                                        canvas.screen = 0;
                                        canvas.resetScreen();
                                        canvas.screenTimer = 0;
                                        
                                    }else if(canvas.selectPressed == 1){
                                        GameCanvas.soundEnabled = false;
                                        canvas.screen = 0;
                                        canvas.resetScreen();
                                        canvas.screenTimer = 0;
                                    }
                                }
                                canvas.soundWasOn = GameCanvas.soundEnabled;
                                break;
                            }
                            default: break;
                        }
                    }
                }
            }
            // The frame is finished before repainting. After an exit no repaint is requested.
            canvas.endFrame();
            if(canvas.running){
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }
}
