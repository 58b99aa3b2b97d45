/*
 * Simulates and draws one rider: the human in slot 0 or a computer rider in any other slot. Each
 * frame, tickPhysics moves the rider forward along trackPos and update runs the per-state logic.
 * That logic covers steering, jumps, side and vertical tricks, button-4 tricks, rail balancing,
 * photo and projectile missions, and walls. paintTrail and paint then render the rider. update
 * calls updateRails before updateJump, so a rail caught this frame sets altitude and railMode
 * before gravity and landing are checked. Shared data lives in RaceTrack's static arrays, and
 * frameTable, trailOffsets, trailPoints and trailStrips are static, so every rider reads and
 * writes the same copies.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Player {

    /**
     * True only for slot 0. It selects keyboard input in checkInput and camera movement in
     * tickPhysics, and it gates scoring, popups and sprite drawing.
     */
    public boolean isHuman;
    /**
     * Behaviour state read by update's switch. 0 rides on the ground, 1 is in the air, 2 runs the
     * key 2/3 trick and 3 the key 0/1 trick. 4 plays a button-4 trick, 5 falls after knockOut and
     * 6 recovers. 7 and 8 balance on a rail, 10 balances on the ground and 11 charges a jump. 12
     * waits, then switches to nextState, and 13 freezes for a photo.
     */
    public int state;

    public static final short[] riderSheets = { 21, 24, 27, 30, 45 };

    /** Índice base do sprite por tipo de corredor. */
    public static final short[] riderFrameBase  = { 58, 97, 136, 175, 344 };

    /**
     * Indexes riderFrameBase. Kind 4 is never knocked out, and as a bot it never reports keys 2, 3
     * or 4.
     */
    public int kind;
    /**
     * Low 8 bits are added to riderFrameBase[kind] to pick the sprite, and bit 256 marks a
     * mirrored frame. For example, 263 draws offset 7 with the opposite facing.
     */
    public int frame;
    /**
     * Transform passed to Gfx.drawSprite, either 0 or 2. paint recomputes it from bit 256 of frame
     * and the parity of moveCount, and state 0 reads it to choose its lean frame.
     */
    public int facing;
    /**
     * Read by photo scoring: any value under 128 takes up to 500 points off the bonus.
     */
    public int screenSize;
    public int racePlace;
    public int timer;
    public int lastTargetId;
    /**
     * Index in RaceTrack.riders. Slot 0 is the human, and bots scale their speed handicap by this
     * number.
     */
    public int slot;
    /**
     * Recomputed at the start of each update. It is true when trackPos is less than 60000 ahead of
     * rider 0 and less than 4096 behind it. It gates slope in tickPhysics and object collisions.
     */
    public boolean inRange;
    /**
     * Set only for bots, from RaceTrack.isNearObstacle. While it is true, checkInput makes the bot
     * steer toward posX 0.
     */
    public boolean aligned;
    /**
     * State entered once the state-12 wait ends.
     */
    public int nextState;
    /**
     * Counts state-12 ticks. paint clears the screen only while it is still 0.
     */
    public int waitTimer;
    /**
     * States of riders 0 and 1 saved when a photo freezes them in state 13. They are written back
     * when the freeze ends.
     */
    public int[] savedStates = new int[2];
    /**
     * Ticks since the photo was taken. It fades the flash in paint and ends the freeze after 32.
     */
    public int animTicks;
    /**
     * Photo score computed in update and passed to paintStreak.
     */
    public int bonus;

    /* Animações: duração de cada frame seguida da sequência de frames */
    public static final int[][] frameTable = new int[][] {
        { 4, 17, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19 },
        { 2, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19 },
        { 3, 263, 263, 7, 7, 8, 8 },
        { 3, 265, 265, 9, 9, 264, 264 },
        { 3, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 15, 3 },
        { 3, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 11, 3 },
        { 2, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19 },
        { 4, 20, 22, 25 },
        { 4, 22, 24, 25 },
        { 4, 21, 21, 18 },
        { 4, 23, 23, 18 },
        { 4, 24, 24, 25 },
        { 8, 26 },
        { 6, 27, 27, 27, 16 },
        { 3, 7, 7, 263, 263, 264, 264 },
        { 3, 30, 9, 265, 265, 8, 8 },
        { 20, 38 },
        { 3, 30, 264, 264, 263, 263, 7, 7, 8, 8, 265, 265, 9 }
    };

    /**
     * Grows by 75 per update in state 11 and is capped at 2133.
     */
    public int charge;
    /**
     * Vertical velocity in 1/256 altitude units per step. Negative values move up, because a
     * smaller altitude is higher. updateJump adds 341 per step.
     */
    public int jumpVelocity;
    /**
     * Lateral velocity in 1/256 posX units per step. Steering keeps it within plus or minus 2560,
     * which moves posX by 10 per step.
     */
    public int velX;
    /**
     * Lateral offset from the track centre. update pushes it back to plus or minus 210 at the
     * edges.
     */
    public int posX;
    /**
     * Distance along the track, advanced by speed on every physics step.
     */
    public int trackPos;
    /**
     * posX before this update's move. Rail checks use it to tell which side the rider came from
     * and to sweep the covered span.
     */
    public int prevX;
    public int prevTrackPos;
    /**
     * Forward distance added to trackPos per step. tickPhysics raises it toward targetSpeed and
     * braking lowers it by 33.
     */
    public int speed;
    /**
     * Vertical position where a larger value is lower. The rider stands on the ground when it
     * equals groundLevel.
     */
    public int altitude;
    public int prevAltitude;
    public boolean airborne;
    /**
     * Set in tickPhysics while decelerating. It shows frame 1 for the human in state 0.
     */
    public boolean braking;
    public int groundLevel;
    /**
     * Track frame at or behind the rider. Rail positions are interpolated from this frame toward
     * nextFrameSlot, and slope uses both.
     */
    public int frameSlot;
    public int nextFrameSlot;
    /**
     * Speed that tickPhysics accelerates toward. It also divides the curve drift in update.
     */
    public int targetSpeed;
    /**
     * Set to -1 when off any rail; otherwise holds field 8 of the ridden sector. Mode 1 lets the
     * rider move freely across the sector's width, and other modes lock posX to the rail.
     */
    public int railMode;
    /**
     * Sector index of the rail being ridden, or -1 when there is none.
     */
    public int railId;
    /**
     * Which of the four interpolated rail lanes in RaceTrack.railX is ridden.
     */
    public int railLane;
    /**
     * Three quarters of (altitude - groundLevel). It is negative in the air, which lifts the trail
     * and shrinks the shadow.
     */
    public int cameraOffset;
    /**
     * Pause in state 0 showing frame 16 after a landing: 4 ticks after a clean one, 12 after a
     * late one.
     */
    public int delayTicks;
    /**
     * True when state 2 began with key 3. It selects trick base 5 instead of 10.
     */
    public boolean frontside;
    /**
     * Set when the direction reverses during state 2. The reversal is credited later as trick 24.
     */
    public boolean pendingSwap;
    /**
     * True when state 3 began with key 0. It selects trick base 15 instead of 18.
     */
    public boolean frontFlip;
    /**
     * Completed animation cycles in state 2, counted toward the trick id.
     */
    public int spinSteps;
    /**
     * Its parity mirrors the sprite and swaps which of animations 3 and 14 plays for each
     * direction.
     */
    public int moveCount;
    /**
     * Completed animation cycles in state 3.
     */
    public int flipSteps;
    public int screenX;
    public int screenY;
    /**
     * Vertical screen anchor for the shadow.
     */
    public int baseY;
    /**
     * Row of frameTable being played.
     */
    public int animId;
    /**
     * Ticks into the current cycle. advanceFrame divides it by the row's duration to get step.
     */
    public int progress;
    public int step;
    /**
     * Set by advanceFrame when a cycle wraps. It stays true until setFrame runs or a state clears
     * it, so states test it right after advancing.
     */
    public boolean stepDone;
    /**
     * Cleared when the rider falls off a rail. While it is false, a falling rider cannot catch a
     * balance rail.
     */
    public boolean canCatchRail;
    /**
     * Cleared once a falling rider is within 100 of the ground. It also stays off after losing a
     * rail, which stops new tricks from starting.
     */
    public boolean canStartTrick;
    /**
     * -1 means no trick; 0 to 4 come from readTrick, and 21 comes from starting the ground
     * balance. Animation 7 + chosenMove plays it.
     */
    public int chosenMove;
    /**
     * Counts up in state 0 after a landing; -1 disables it. Reaching 30 ends the streak.
     */
    public int chainTimer;
    /**
     * Blocks starting the ground balance with key 0 after a late landing. It counts down once per
     * update.
     */
    public int jumpCooldown;
    /**
     * Tilt while balancing. The rider stays up only while it is strictly between 0 and 4096, and
     * it starts at 2048.
     */
    public int balance;
    /**
     * Tilt velocity. Its sign tells which way the rider is falling and which key corrects it, and
     * it is capped at plus or minus 96 when uncorrected.
     */
    public int balanceSpeed;
    /**
     * Extra pull added to the tilt in state 10. It grows every third frame, so balancing gets
     * harder the longer it lasts.
     */
    public int balanceDrift;

    /** Correção de equilíbrio por nível de melhoria. */
    public static final int[] accelTable = new int[] { 6, 8, 10 };

    /** Offsets relativos ao centro do veículo para desenhar o rastro (triângulos). */
    public static int[][] trailOffsets = new int[][] {
        { -5, 0, 0 },
        { 5, 0, 0 },
        { -5, 0, -512 },
        { 5, 0, -512 },
        { -5, 0, -1024 },
        { 5, 0, -1024 }
    };

    /** Buffer projetado da base do rastro (paralelo ao array acima). */
    public static int[][] trailPoints = new int[trailOffsets.length][2];

    /**
     * Shared by every rider. paintTrail raises it by one per call while the rider is in state 0,
     * 10 or 11 and sets it to 0 in other states, so the trail appears over two calls.
     */
    public static int     trailStrips; // quantidade de faixas do rastro a desenhar (0..2)

    /** Índices de triângulo usados para preencher cada faixa de rastro. */
    public static final int[][][] triangleIndices = new int[][][] {
        { { 0, 1, 2 }, { 1, 2, 3 } },
        { { 2, 3, 4 }, { 3, 4, 5 } }
    };

    /**
     * Progress through the rail combo keys 2, 1, 3, checked by checkCombo.
     */
    public int comboCount;

    /**
     * Inicializa o piloto do slot indicado.
     */
    public final void initPlayer(int slot) {
        // In gameMode 0, bots read RaceTrack.riders[0].trackPos, so slot 0 must be initialised
        // before them.
        this.slot = slot;
        isHuman   = this.slot == 0;

        state        = 0;
        chosenMove   = -1;
        jumpCooldown = 0;
        posX  = 0;
        trackPos  = RaceTrack.cameraTrackPos;

        /* Bots começam à frente, com deslocamento aleatório. */
        if (this.slot != 0) {
            if (RaceTrack.gameMode == 0) {
                // In gameMode 0, a bot starts 32048 ahead of rider 0 rather than at the camera
                // position.
                trackPos = RaceTrack.riders[0].trackPos + 32048;
            }
            // Java's % keeps the sign of nextInt, so posX moves by somewhere from -299 to 299.
            posX += Input.random.nextInt() % 300;
            trackPos += 8012 + Input.randomBelow(8012);

            // prevAltitude is set to match, so the first update sees no vertical change from this
            // starting height.
            altitude = RaceTrack.frameHeight[RaceTrack.backFrame] + 1000;
            prevAltitude = altitude;
        }

        prevX     = posX;
        prevTrackPos     = trackPos;
        moveCount = 0;
        velX      = 0;
        jumpVelocity = 0;
        speed     = 0;
        // targetSpeed divides the curve drift in update, so it starts at 1 rather than 0.
        targetSpeed = 1;
        delayTicks  = 0;
        airborne    = false;
        canCatchRail = true;

        setFrame(0, 0);

        /* Melhorias reduzem a duração dos frames das manobras. */
        frameTable[2][0]  = Math.max(2, 3 - RaceTrack.upgradeLevels[0]);
        frameTable[3][0]  = Math.max(2, 3 - RaceTrack.upgradeLevels[0]);
        frameTable[14][0] = Math.max(2, 3 - RaceTrack.upgradeLevels[0]);
        frameTable[15][0] = Math.max(2, 3 - RaceTrack.upgradeLevels[0]);
        // The state-3 rows have no floor: level 1 gives 2 ticks per frame and level 2 gives 1.
        frameTable[4][0]  = 3 - RaceTrack.upgradeLevels[1];
        frameTable[5][0]  = 3 - RaceTrack.upgradeLevels[1];
    }

    /**
     * Troca a animação atual pela sequência da tabela e reinicia seu progresso.
     */
    public final void setFrame(int anim, int startStep) {
        // frame always comes from the row's first entry, even when startStep is 1. Only checks
        // that read step before the next advanceFrame see startStep, because advanceFrame
        // recomputes step from progress.
        animId      = anim;
        progress  = 0;
        step      = startStep;
        stepDone  = false;
        frame     = frameTable[animId][1];
    }

    /**
     * Desenha o corredor, a tela de mira e o overlay de depuração.
     */
    public final void paint(Graphics g) {
        // The human rider draws the shared popups and bursts before its sprite, so the sprite
        // covers them.
        if (isHuman) {
            RaceTrack.paintPopups(g);
            RaceTrack.paintBursts(g);
        }

        // Bit 256 of frame gives the facing. For example, frame 263 sets facing 2 and draws sprite
        // offset 7.
        facing = (frame & 256) == 0 ? 0 : 2;

        // An odd moveCount swaps both facings, so the sprite stays mirrored after an odd number of
        // half turns.
        if (moveCount % 2 == 1) {
            facing = (frame & 256) == 0 ? 2 : 0;
        }

        if (isHuman) {
            // Only the human's sprite is drawn here.
            Gfx.drawSprite(riderFrameBase[kind] + (frame & 255), screenX, screenY, 0, facing);
        }

        if (state == 12) {
            // The full-screen fill runs only while waitTimer is 0, i.e. before the first state-12
            // tick increments it.
            if (waitTimer == 0) {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
            }
            Gfx.drawSprite(405, screenX, screenY, 0, 0);
        }

        // Four black rectangles mask everything outside the 48x32 sight window. Four 5-pixel bars
        // then frame it.
        if (isHuman && state == 13 && RaceTrack.missionTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, RaceTrack.sightX, 128);
            g.fillRect(RaceTrack.sightX + 48, 0, 128 - RaceTrack.sightX + 48, 128);
            g.fillRect(RaceTrack.sightX, 0, 48, RaceTrack.sightY);
            g.fillRect(RaceTrack.sightX, RaceTrack.sightY + 32, 48, 128 - RaceTrack.sightY + 32);

            g.setColor(16777215);
            g.fillRect(RaceTrack.sightX - 5, RaceTrack.sightY - 5, 5, 42);
            g.fillRect(RaceTrack.sightX + 48, RaceTrack.sightY - 5, 5, 42);
            g.fillRect(RaceTrack.sightX, RaceTrack.sightY - 5, 48, 5);
            g.fillRect(RaceTrack.sightX, RaceTrack.sightY + 32, 48, 5);

            // The flash fades as animTicks grows: 0 gives alpha 255 in the top byte and 10 gives
            // 105. From 17 on, the test fails and no flash is drawn.
            if (animTicks * 15 < 255) {
                int alpha = (255 - animTicks * 15) << 24;
                Gfx.fillRectAlpha(g, RaceTrack.sightX, RaceTrack.sightY, 48, 32, 16777215 + alpha);
            }

            RaceTrack.paintStreak(g, bonus, true, false, animTicks << 1);
        }

        /* Overlay de depuração. */
        if (GameMain.hasCheated && isHuman) {
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString(new StringBuffer().append("Slice nº: ").append(RaceTrack.segmentIndex).toString(), 64, 127, Graphics.BOTTOM | Graphics.HCENTER);
            if (aligned) {
                g.drawString("Alignment", 64, 116, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Desenha o rastro do piloto e a sombra.
     * Usa dois triângulos por faixa.
     */
    public final void paintTrail(Graphics g) {

        int shadowSize;

        // gameMode 2 draws no trail and leaves trailStrips as it is. The shadow below is drawn in
        // every mode.
        if (RaceTrack.gameMode != 2) {
            if (state == 0 || state == 10 || state == 11) {
                trailStrips++;
                trailStrips = Math.min(2, trailStrips);

                if (speed > 0) {
                    // Only while moving: the far pair takes one and a half times the middle pair's
                    // previous x, then the middle pair follows velX. With velX 2560 the middle
                    // pair becomes -56 and -46, and on the next call the far pair becomes -84 and
                    // -69, so the trail bends behind the steering.
                    trailOffsets[4][0] = trailOffsets[2][0] + (trailOffsets[2][0] >> 1);
                    trailOffsets[5][0] = trailOffsets[3][0] + (trailOffsets[3][0] >> 1);

                    trailOffsets[2][0] = -(velX / 50) - 5;
                    trailOffsets[3][0] = -(velX / 50) + 5;
                }

                // Each offset is projected from the rider's ground point at depths 5096, 4584 and
                // 4072. projectPoint returns its result through RaceTrack.projX and projY, so each
                // pair is copied before the next call.
                for (int k = 0; k < trailPoints.length; k++) {
                    RaceTrack.projectPoint(
                        RaceTrack.cameraCenterX + posX + trailOffsets[k][0],
                        RaceTrack.horizonY + groundLevel - cameraOffset + trailOffsets[k][1],
                        5096 + trailOffsets[k][2]
                    );
                    trailPoints[k][0] = RaceTrack.projX;
                    trailPoints[k][1] = RaceTrack.projY;
                }

                // Strip 0 fills points 0 to 3 and strip 1 fills points 2 to 5, two triangles each.
                // A line is then drawn from point 1 + 2j to point 3 + 2j.
                for (int j = 0; j < trailStrips; j++) {
                    g.setColor(RaceTrack.palette[5][0]);
                    for (int i = 0; i < triangleIndices.length; i++) {
                        Gfx.fillTriangle(
                            g,
                            trailPoints[triangleIndices[j][i][0]][0],
                            trailPoints[triangleIndices[j][i][0]][1],
                            trailPoints[triangleIndices[j][i][1]][0],
                            trailPoints[triangleIndices[j][i][1]][1],
                            trailPoints[triangleIndices[j][i][2]][0],
                            trailPoints[triangleIndices[j][i][2]][1]
                        );
                    }
                    g.setColor(15658734);
                    g.drawLine(
                        trailPoints[1 + j * 2][0],
                        trailPoints[1 + j * 2][1],
                        trailPoints[3 + j * 2][0],
                        trailPoints[3 + j * 2][1]
                    );
                }
            } else {
                trailStrips = 0;
            }
        }

        g.setColor(RaceTrack.palette[5][0]);
        // The shadow shrinks as the rider rises. At 40 above the ground, cameraOffset is -30, so
        // the size is 21 - 8 = 13, drawn 13 wide and 3 high.
        shadowSize = 21 + (cameraOffset >> 2);
        g.fillRoundRect(
            screenX - (shadowSize >> 1), baseY + (shadowSize >> 3),
            shadowSize, shadowSize >> 2,
            shadowSize, shadowSize >> 2
        );
    }

    /** Avança a posição e a velocidade do piloto. */
    public final void tickPhysics() {
        int handicap;

        if (state == 12) {
            // The wait ends on the call that finds waitTimer already past 60. update advances the
            // same counter.
            if (waitTimer++ > 60) {
                state = nextState;
            }
            return;
        }

        if (state != 13) {
            prevTrackPos = trackPos;
        } else {
            // Only the human ends the freeze, after more than 32 ticks or once no mission slot is
            // selected. It restores the saved states of both riders 0 and 1.
            if (isHuman && (animTicks++ > 32 || RaceTrack.selectedSlot == -1)) {
                RaceTrack.riders[0].state = savedStates[0];
                RaceTrack.riders[1].state = savedStates[1];
            }
            return;
        }

        // Runs once per simulation step in stepsPerFrame. A frame covering two steps therefore
        // brakes or accelerates twice and moves twice as far.
        for (int tick = GameState.stepsPerFrame; tick > 0; tick--) {

            /* Freando: desacelera até parar. */
            if (GameState.state == 114
             || (GameState.state == 101)
             || (state == 0 && checkInput((byte) 1, false))) {

                speed -= 33;
                braking = true;
                if (speed < 0) {
                    speed     = 0;
                    velX  = 0;
                    braking = false;
                }
            } else {
                braking = false;

                // Only states 0, 7 and 10 accelerate. In other states, speed carries over
                // unchanged unless braking.
                if (state == 0 || state == 7 || state == 10) {
                    int slope = 0;
                    // The slope term is four times the height difference between the two frames.
                    // It is used only when the rider is in range and the frames are in increasing
                    // order.
                    if (inRange && frameSlot < nextFrameSlot) {
                        slope = (RaceTrack.frameHeight[nextFrameSlot] - RaceTrack.frameHeight[frameSlot]) << 2;
                    }

                    handicap = 0;
                    if (!isHuman) {
                        aligned = RaceTrack.isNearObstacle(this);
                        // Bots get a handicap that grows with slot. Normally it is slot * 4, e.g.
                        // 8 for slot 2.
                        int gapHandicap = slot << 2;
                        // A bot 60000 or more ahead is slowed by slot * 32. It is also knocked out
                        // when randomBelow(64 << level) returns 0; that bound is 64 at level 0 and
                        // 256 at level 2.
                        if (trackPos - RaceTrack.riders[0].trackPos >= 60000) {
                            gapHandicap = slot << 5;
                            if (Input.randomBelow(64 << RaceTrack.currentLevel) == 0) {
                                knockOut();
                            }
                        } else if (trackPos < RaceTrack.riders[0].trackPos - 2048) {
                            gapHandicap = (-slot) << 4;
                        }

                        // In gameMode 2 the level lowers the handicap; elsewhere it adds 32 per
                        // two levels below 6. For example, slot 1 at level 0 on flat ground gives
                        // 4 + 96 = 100 outside mode 2, so the target is 733. In mode 2 it gives 4
                        // - 8 = -4, so the target is 837.
                        handicap =
                            RaceTrack.gameMode == 2
                            ? (gapHandicap - ((RaceTrack.currentLevel + 1) << 3))
                            : (gapHandicap + 32 * ((6 - RaceTrack.currentLevel) / 2));
                    }
                    targetSpeed = 833 + slope - handicap;

                    /* Acelera gradualmente (rumo a targetSpeed). */
                    speed += targetSpeed / 24;
                    if (speed > targetSpeed) {
                        speed = targetSpeed;
                    }
                }
            }

            // The camera follows only the human, step for step.
            if (isHuman) {
                RaceTrack.cameraTrackPos += speed;
            }
            trackPos += speed;
        }
    }

    /** Atualiza estados, manobras, movimento lateral e colisões do piloto. */
    public final void update() {
        // Recomputed before any early return, so frozen and waiting riders still report their
        // range.
        inRange = false;
        if (trackPos - RaceTrack.riders[0].trackPos < 60000 && trackPos - RaceTrack.riders[0].trackPos > -4096) {
            inRange = true;
        }
        // tickPhysics advances the same wait and freeze counters, so each frame counts them twice
        // when both methods run.
        if (state == 12) {
            if (waitTimer++ > 60) {
                state = nextState;
            }
            return;
        }
        if (state == 13) {
            if (isHuman && (animTicks++ > 32 || RaceTrack.selectedSlot == -1)) {
                RaceTrack.riders[0].state = savedStates[0];
                RaceTrack.riders[1].state = savedStates[1];
            }
            return;
        }
        if (isHuman) {
            RaceTrack.atMissionMarker = false;
            // The marker flags are looked up by frameSlot modulo 10, and bit 4 marks a mission
            // marker. Here the mission is already done, and it is offered again only when key 5 is
            // pressed.
            if (RaceTrack.selectedSlot == -1 && RaceTrack.gameMode == 0 && (RaceTrack.frameMarkerFlags[frameSlot % 10] & 4) != 0) {
                RaceTrack.atMissionMarker = true;
                if (RaceTrack.missionDone[RaceTrack.currentLevel][RaceTrack.frameMarkerIndex[frameSlot % 10]]) {
                    byte item;
                    if (Input.pressed((byte) 5, true)) {
                        item = RaceTrack.frameMarkerIndex[frameSlot % 10];
                    } else {
                        item = -1;
                    }
                    RaceTrack.offeredMission = item;
                    if (item != -1) {
                        GameState.setState(103);
                    }
                }
            }
            /* Dispara um projétil no primeiro espaço livre. */
            if (RaceTrack.selectedSlot != -1 && RaceTrack.missionType == 10 && state != 5 && state != 6
                    && Input.pressed((byte) 5, true)) {
                for (int i = 0; i < 6; i++) {
                    if (RaceTrack.projectiles[i][0] == 0) {
                        RaceTrack.projectiles[i][0] = 1;
                        RaceTrack.projectiles[i][1] = 0;
                        RaceTrack.projectiles[i][5] = velX / 80;
                        RaceTrack.projectiles[i][6] = -(RaceTrack.frameHeight[RaceTrack.backFrame]
                                - RaceTrack.frameHeight[RaceTrack.frontFrame]);
                        RaceTrack.projectiles[i][4] = trackPos;
                        RaceTrack.projectiles[i][2] = posX;
                        RaceTrack.projectiles[i][3] = altitude - 16;
                        break;
                    }
                }
            }
            /* Tira a foto: pontua conforme o alvo está dentro da moldura. */
            if (RaceTrack.selectedSlot != -1 && RaceTrack.photoInFrame && state != 13 && RaceTrack.missionType == 9
                    && RaceTrack.photoReadyTicks > 30 && Input.pressed((byte) 5, true)) {
                animTicks = 0;
                savedStates[0] = RaceTrack.riders[0].state;
                savedStates[1] = RaceTrack.riders[1].state;
                RaceTrack.riders[0].state = 13;
                RaceTrack.riders[1].state = 13;
                RaceTrack.photoReadyTicks = 0;
                RaceTrack.showMessage = false;
                bonus = 0;
                // Full marks need rider 1 inside the 48x32 window, with its y checked 4 pixels
                // higher. For example, screenSize 64 costs 500 * 64 / 128 = 250, and standing 6
                // pixels inside the left 12-pixel margin costs 250 more, leaving 500.
                if (RaceTrack.riders[1].screenX > RaceTrack.sightX
                        && RaceTrack.riders[1].screenX < RaceTrack.sightX + 48
                        && RaceTrack.riders[1].screenY - 4 > RaceTrack.sightY
                        && RaceTrack.riders[1].screenY - 4 < RaceTrack.sightY + 32) {
                    bonus = 1000;
                    if (RaceTrack.riders[1].screenSize < 128) {
                        bonus -= 500 * (128 - RaceTrack.riders[1].screenSize) / 128;
                    }
                    if (RaceTrack.riders[1].screenX < RaceTrack.sightX + 12) {
                        bonus -= 500 * (RaceTrack.sightX + 12 - RaceTrack.riders[1].screenX) / 12;
                    }
                    if (RaceTrack.riders[1].screenX > RaceTrack.sightX + 48 - 12) {
                        bonus -= 500 * (RaceTrack.riders[1].screenX - (RaceTrack.sightX + 48 - 12)) / 12;
                    }
                }
                RaceTrack.score += bonus;
            }
        }
        switch (state) {
            case 0:
                canCatchRail = true;
                charge = 0;
                // A landing pause shows frame 16 and skips the lean frame and brake frame.
                if (delayTicks > 0) {
                    delayTicks -= GameState.stepsPerFrame;
                    frame = 16;
                } else {
                    if (facing == 0) {
                        // Maps velX from -2560 to 2560 onto lean frames 0 to 6. For example, velX
                        // 0 gives 17920 * 7 / 5120 / 7 = 3, and 2560 gives 7, which is clamped to
                        // 6. Facing 2 uses the mirrored index.
                        frame = (velX + 2560) * 7 / 5120;
                        if (frame >= 7) {
                            frame = 6;
                        }
                    } else {
                        frame = 6 - (velX + 2560) * 7 / 5120;
                        if (frame < 0) {
                            frame = 0;
                        }
                        if (frame >= 7) {
                            frame = 6;
                        }
                    }
                    if (braking && isHuman) {
                        frame = 1;
                    }
                }
                // After 30 ticks on the ground without a new trick, the streak ends and the timer
                // is disabled with -1.
                if (chainTimer >= 0) {
                    chainTimer += GameState.stepsPerFrame;
                    if (chainTimer >= 30) {
                        chainTimer = -1;
                        RaceTrack.endStreak(isHuman, true);
                    }
                }
                if (checkInput((byte) 2, false)) {
                    // *30/30 leaves stepsPerFrame unchanged, so velX changes by 170 per step.
                    // Going from 0 to full lean takes 16 steps.
                    velX -= 170 * (GameState.stepsPerFrame * 30 / 30);
                    if (velX < -2560) {
                        velX = -2560;
                    }
                } else if (checkInput((byte) 3, false)) {
                    velX += 170 * (GameState.stepsPerFrame * 30 / 30);
                    if (velX > 2560) {
                        velX = 2560;
                    }
                } else if (checkInput((byte) 0, true) && jumpCooldown == 0) {
                    state = 10;
                    balanceDrift = 0;
                    balanceSpeed = Input.random.nextInt() > 0 ? 1 : -1;
                    balance = 2048;
                    setFrame(16, 0);
                    if (RaceTrack.chainLength == 0) {
                        RaceTrack.resetStreak(isHuman);
                    }
                    chosenMove = 21;
                    RaceTrack.addTrick(isHuman, chosenMove, false);
                }
                // Checked after the steering branch, so holding button 4 moves to the charging
                // state in the same update.
                if (checkInput((byte) 4, false)) {
                    if (!RaceTrack.streakBroken && state != 10) {
                        RaceTrack.endStreak(isHuman, true);
                    }
                    charge = 0;
                    state = 11;
                }
                break;
            case 1:
                advanceFrame();
                // While falling within 100 of the ground, no new trick can start.
                if (groundLevel - altitude < 100 && jumpVelocity > 0) {
                    canStartTrick = false;
                }
                // Keys 2 and 3 start state 2 and keys 1 and 0 start state 3. For state 2 the
                // animation depends on the parity of moveCount, so the motion matches the facing.
                if (canStartTrick) {
                    if (checkInput((byte) 2, false)) {
                        state = 2;
                        spinSteps = 0;
                        frontside = false;
                        pendingSwap = false;
                        setFrame(moveCount % 2 == 0 ? 3 : 14, 0);
                    } else if (checkInput((byte) 3, false)) {
                        state = 2;
                        spinSteps = 0;
                        frontside = true;
                        pendingSwap = false;
                        setFrame(moveCount % 2 == 0 ? 14 : 3, 0);
                    } else if (checkInput((byte) 1, false)) {
                        state = 3;
                        flipSteps = 0;
                        frontFlip = false;
                        setFrame(5, 0);
                    } else if (checkInput((byte) 0, false)) {
                        state = 3;
                        flipSteps = 0;
                        frontFlip = true;
                        setFrame(4, 0);
                    }
                    // Read after the direction keys, so a button-4 trick overrides a state 2 or 3
                    // started in this same update.
                    chosenMove = readTrick();
                    if (chosenMove > -1) {
                        state = 4;
                        setFrame(7 + chosenMove, 0);
                        RaceTrack.addTrick(isHuman, chosenMove, false);
                    }
                }
                // Any change out of state 1 in this update records the event time.
                if (state != 1) {
                    RaceTrack.markEventTime(isHuman);
                }
                break;
            case 2:
                chosenMove = readTrick();
                // A button-4 trick can interrupt state 2. The partial cycle is credited only once
                // step is past 1, as trick 24 if a reversal is pending.
                if (chosenMove != -1) {
                    if (step > 1) {
                        if (pendingSwap) {
                            RaceTrack.addTrick(isHuman, 24, true);
                            pendingSwap = false;
                        } else {
                            RaceTrack.addTrick(isHuman, (frontside ? 5 : 10) + spinSteps, true);
                        }
                    }
                    RaceTrack.addTrick(isHuman, chosenMove, false);
                    RaceTrack.markEventTime(isHuman);
                    state = 4;
                    setFrame(7 + chosenMove, 0);
                    moveCount++;
                    break;
                }
                // stepDone marks a finished cycle, which counts as one more spinSteps and one more
                // moveCount.
                advanceFrame();
                if (stepDone) {
                    spinSteps++;
                    moveCount++;
                    // Releasing both keys returns to state 1 and credits the cycles before this
                    // one. For example, one completed cycle with key 3 credits trick 5 + 1 - 1 =
                    // 5.
                    if (!checkInput((byte) 2, false) && !checkInput((byte) 3, false)) {
                        state = 1;
                        setFrame(1, 1);
                        if (pendingSwap) {
                            RaceTrack.addTrick(isHuman, 24, true);
                            pendingSwap = false;
                            break;
                        }
                        RaceTrack.addTrick(isHuman, (frontside ? 5 : 10) + spinSteps - 1, true);
                        break;
                    }
                    // A pending reversal is credited once the reversed cycle completes while the
                    // key is still held. Counting then restarts at 1.
                    if (pendingSwap) {
                        RaceTrack.addTrick(isHuman, 24, true);
                        pendingSwap = false;
                        spinSteps = 1;
                    }
                    stepDone = false;
                    // setFrame zeroes progress, so the leftover ticks are saved and restored, and
                    // the next cycle keeps its timing.
                    int savedProgress = progress;
                    int nextAnim;
                    // Pressing the opposite key credits the spin so far (if more than one cycle)
                    // and flips the direction. The same animation is replayed in reverse.
                    if (frontside && checkInput((byte) 2, false) || !frontside && checkInput((byte) 3, false)) {
                        if (spinSteps > 1) {
                            RaceTrack.addTrick(isHuman, (frontside ? 5 : 10) + spinSteps - 1, true);
                        }
                        frontside = !frontside;
                        spinSteps = 1;
                        pendingSwap = true;
                        nextAnim = animId;
                    } else {
                        // 17 - animId alternates between rows 3 and 14 on each completed cycle.
                        nextAnim = 17 - animId;
                    }
                    setFrame(nextAnim, 0);
                    progress = savedProgress;
                }
                break;
            case 3:
                chosenMove = readTrick();
                if (chosenMove > -1) {
                    // Interrupting state 3 with a button-4 trick credits the base trick only from
                    // step 8 on. Rows 4 and 5 have 12 steps.
                    if (step >= 8) {
                        RaceTrack.addTrick(isHuman, frontFlip ? 15 : 18, true);
                    }
                    RaceTrack.addTrick(isHuman, chosenMove, false);
                    RaceTrack.markEventTime(isHuman);
                    state = 4;
                    setFrame(7 + chosenMove, 0);
                }
                if (groundLevel - altitude < 100 && jumpVelocity > 0) {
                    canStartTrick = false;
                }
                if (chosenMove == -1) {
                    advanceFrame();
                    if (stepDone) {
                        flipSteps++;
                        // Holding the same key keeps the rider in state 3. stepDone is cleared by
                        // hand here, because advanceFrame does not clear it.
                        if (!frontFlip && checkInput((byte) 1, false) || frontFlip && checkInput((byte) 0, false)) {
                            stepDone = false;
                            break;
                        }
                        state = 1;
                        setFrame(1, 1);
                        if (frontFlip) {
                            // Releasing credits the cycles before this one. For example, the first
                            // finished cycle with key 0 gives trick 15.
                            RaceTrack.addTrick(isHuman, 15 + flipSteps - 1, true);
                            break;
                        }
                        RaceTrack.addTrick(isHuman, 18 + flipSteps - 1, true);
                        break;
                    }
                    // Late in state 3 (step past 9), a side key converts it into state 2,
                    // crediting the base trick of state 3 first.
                    if (step > 9 && canStartTrick) {
                        if (checkInput((byte) 2, false)) {
                            state = 2;
                            spinSteps = 0;
                            frontside = false;
                            RaceTrack.markEventTime(isHuman);
                            RaceTrack.addTrick(isHuman, frontFlip ? 15 : 18, true);
                            setFrame(moveCount % 2 == 0 ? 3 : 14, 0);
                            break;
                        }
                        if (checkInput((byte) 3, false)) {
                            state = 2;
                            spinSteps = 0;
                            frontside = true;
                            RaceTrack.markEventTime(isHuman);
                            RaceTrack.addTrick(isHuman, frontFlip ? 15 : 18, true);
                            setFrame(moveCount % 2 == 0 ? 14 : 3, 0);
                        }
                    }
                }
                break;
            case 4:
                // Holding button 4 restarts the row each update, so progress stays 0 and the pose
                // holds. The human earns the trick's points for every step held.
                if (progress == 0 && checkInput((byte) 4, false)) {
                    setFrame(7 + chosenMove, 0);
                    if (isHuman) {
                        RaceTrack.addStreakPoints(chosenMove, RaceTrack.scoreGains[chosenMove] * GameState.stepsPerFrame);
                    }
                } else {
                    advanceFrame();
                }
                if (stepDone) {
                    state = 1;
                    setFrame(6, 0);
                }
                break;
            case 6:
                advanceFrame();
                // Both speeds shrink by a quarter per step. For example, speed 333 becomes 249,
                // then 186.
                for (int i = 0; i < GameState.stepsPerFrame; i++) {
                    velX = velX * 3 / 4;
                    speed = speed * 3 / 4;
                }
                if (stepDone) {
                    state = 0;
                    frame = 16;
                }
                break;
            case 7:
            case 8:
                /* Equilíbrio sobre o corrimão. */
                if (balanceSpeed > 0) {
                    if (checkInput((byte) 2, false) && !checkInput((byte) 3, false)) {
                        for (int i = 0; i < GameState.stepsPerFrame; i++) {
                            balanceSpeed -= accelTable[RaceTrack.upgradeLevels[2]];
                            balance += balanceSpeed;
                        }
                    } else {
                        for (int i = 0; i < GameState.stepsPerFrame; i++) {
                            balanceSpeed += 6;
                            balance += balanceSpeed;
                            if (balanceSpeed > 96) {
                                balanceSpeed = 96;
                            }
                        }
                    }
                } else if (checkInput((byte) 3, false) && !checkInput((byte) 2, false)) {
                    for (int i = 0; i < GameState.stepsPerFrame; i++) {
                        balanceSpeed += accelTable[RaceTrack.upgradeLevels[2]];
                        balance += balanceSpeed;
                    }
                } else {
                    for (int i = 0; i < GameState.stepsPerFrame; i++) {
                        balanceSpeed -= 6;
                        balance += balanceSpeed;
                        if (balanceSpeed < -96) {
                            balanceSpeed = -96;
                        }
                    }
                }
                // Starting at 2048 with speed 96 and no correction, the tilt leaves the range
                // after about 21 steps.
                if (balance < 4096 && balance > 0) {
                    if (state == 7) {
                        // In state 7, the key sequence 2, 1, 3 moves to state 8 and plays row 17.
                        // When that row ends, update returns to state 7 and credits chosenMove.
                        if (checkCombo()) {
                            state = 8;
                            RaceTrack.markEventTime(isHuman);
                            RaceTrack.addTrick(isHuman, 23, true);
                            setFrame(17, 0);
                        }
                    } else {
                        advanceFrame();
                        if (stepDone) {
                            airborne = false;
                            state = 7;
                            comboCount = 0;
                            setFrame(16, 0);
                            RaceTrack.markEventTime(isHuman);
                            RaceTrack.addTrick(isHuman, chosenMove, true);
                        }
                    }
                    // Button 4 jumps off. With a side key, the jump aims at the neighbouring lane,
                    // using the difference between the two lanes' x, or 120 if that neighbour is
                    // missing. velX = -2560 * gap / 180, so a missing left neighbour gives -1706
                    // and a lane 90 away gives -1280.
                    if (checkInput((byte) 4, true)) {
                        int railGap = 0;
                        if (checkInput((byte) 2, false)) {
                            railGap = railLane > 0 && RaceTrack.railX[railLane - 1] != 321
                                    ? RaceTrack.railX[railLane] - RaceTrack.railX[railLane - 1] : 120;
                        } else if (checkInput((byte) 3, false)) {
                            railGap = railLane < RaceTrack.railX.length - 1 && RaceTrack.railX[railLane + 1] != 321
                                    ? RaceTrack.railX[railLane] - RaceTrack.railX[railLane + 1] : -120;
                        }
                        railMode = -1;
                        state = 1;
                        jumpVelocity = -2560;
                        velX = -2560 * railGap / 180;
                        canCatchRail = true;
                        canStartTrick = true;
                        airborne = true;
                        setFrame(0, 0);
                        Audio.play((byte) 4, false, 0);
                        break;
                    }
                    // Each update on the rail adds points for trick 22 per step, for the human
                    // only.
                    if (isHuman) {
                        RaceTrack.addStreakPoints(22, RaceTrack.scoreGains[22] * GameState.stepsPerFrame);
                    }
                    break;
                }
                /* Perdeu o equilíbrio: cai do corrimão. */
                railMode = -1;
                railId = -1;
                state = 1;
                velX = balance <= 0 ? -2560 : 2560;
                jumpVelocity = 0;
                airborne = true;
                canCatchRail = false;
                canStartTrick = false;
                setFrame(0, 0);
                RaceTrack.endStreak(isHuman, true);
                break;
            case 10:
                canCatchRail = true;
                // Same balance rules as on a rail, but with keys 0 and 1, upgrade slot 3, and
                // balanceDrift added to the uncorrected pull.
                if (balanceSpeed > 0) {
                    if (checkInput((byte) 0, false) && !checkInput((byte) 1, false)) {
                        for (int i = 0; i < GameState.stepsPerFrame; i++) {
                            balanceSpeed -= accelTable[RaceTrack.upgradeLevels[3]];
                            balance += balanceSpeed;
                        }
                    } else {
                        for (int i = 0; i < GameState.stepsPerFrame; i++) {
                            balanceSpeed += 6;
                            balance += balanceSpeed + balanceDrift;
                            if (balanceSpeed > 96) {
                                balanceSpeed = 96;
                            }
                        }
                    }
                } else if (checkInput((byte) 1, false) && !checkInput((byte) 0, false)) {
                    for (int i = 0; i < GameState.stepsPerFrame; i++) {
                        balanceSpeed += accelTable[RaceTrack.upgradeLevels[3]];
                        balance += balanceSpeed;
                    }
                } else {
                    for (int i = 0; i < GameState.stepsPerFrame; i++) {
                        balanceSpeed -= 6;
                        balance += balanceSpeed - balanceDrift;
                        if (balanceSpeed < -96) {
                            balanceSpeed = -96;
                        }
                    }
                }
                if (balance < 4096 && balance > 0) {
                    if (checkInput((byte) 2, false)) {
                        // Multiplication binds before >>, so steering here is 85 per step, half of
                        // state 0's rate.
                        velX -= 170 * GameState.stepsPerFrame >> 1;
                        if (velX < -2560) {
                            velX = -2560;
                        }
                    } else if (checkInput((byte) 3, false)) {
                        velX += 170 * GameState.stepsPerFrame >> 1;
                        if (velX > 2560) {
                            velX = 2560;
                        }
                    }
                    // Button 4, read once per press, jumps straight up with velocity -2560.
                    // Otherwise the human earns trick-21 points every update.
                    if (checkInput((byte) 4, true)) {
                        state = 1;
                        jumpVelocity = -2560;
                        airborne = true;
                        canStartTrick = true;
                        canCatchRail = true;
                        setFrame(0, 0);
                        Audio.play((byte) 4, false, 0);
                    } else if (isHuman) {
                        RaceTrack.addStreakPoints(21, RaceTrack.scoreGains[21] * GameState.stepsPerFrame);
                    }
                    if (GameState.frameCounter % 3 == 0) {
                        balanceDrift++;
                    }
                    break;
                }
                // Losing this balance ends the streak and knocks the rider out.
                RaceTrack.endStreak(isHuman, false);
                knockOut();
                break;
            case 11:
                // Releasing button 4 launches the jump.
                if (!checkInput((byte) 4, false)) {
                    state = 1;
                    jumpVelocity = -2560;
                    airborne = true;
                    canStartTrick = true;
                    canCatchRail = true;
                    railMode = -1;
                    setFrame(0, 0);
                    Audio.play((byte) 4, false, 0);
                }
                // After the first update the rider shows frame 16.
                charge += 75;
                if (charge > 75) {
                    frame = 16;
                }
                if (charge > 2133) {
                    charge = 2133;
                }
                break;
            default:
                break;
        }
        if (jumpCooldown > 0) {
            jumpCooldown--;
        }
        // Runs for every rider, not only the human. When the marker's mission is not done yet, it
        // is offered and GameState moves to 103.
        if (RaceTrack.selectedSlot == -1 && RaceTrack.gameMode == 0 && (RaceTrack.frameMarkerFlags[frameSlot % 10] & 4) != 0) {
            RaceTrack.atMissionMarker = true;
            if (!RaceTrack.missionDone[RaceTrack.currentLevel][RaceTrack.frameMarkerIndex[frameSlot % 10]]) {
                RaceTrack.offeredMission = RaceTrack.frameMarkerIndex[frameSlot % 10];
                GameState.setState(103);
            }
        }
        // prevX is saved before moving, so updateRails can compare old and new positions.
        prevX = posX;
        // States 7 and 8 skip this move, because updateRails locks posX to the rail.
        if (state != 7 && state != 8) {
            // velX is in 1/256 units: 2560 over 2 steps moves posX by 20.
            posX += velX * GameState.stepsPerFrame >> 8;
            /* Curvas empurram o piloto para fora. */
            if (RaceTrack.segmentCurve[RaceTrack.currentSegment] != 0) {
                int drift = RaceTrack.curveDrift[Math.abs(RaceTrack.segmentCurve[RaceTrack.currentSegment])]
                        * GameState.stepsPerFrame * speed / targetSpeed;
                if (RaceTrack.segmentCurve[RaceTrack.currentSegment] > 0) {
                    posX = posX - drift;
                } else {
                    posX = posX + drift;
                }
            }
        }
        /* Limites laterais da pista. */
        if (posX - 10 < -220) {
            posX = -210;
            if (state == 0) {
                velX = -velX >> 1;
                if (velX < 640) {
                    velX = 640;
                }
            } else {
                velX = 0;
            }
        } else if (posX + 10 > 220) {
            posX = 210;
            if (state == 0) {
                velX = -velX >> 1;
                if (velX > -640) {
                    velX = -640;
                }
            } else {
                velX = 0;
            }
        }
        // prevAltitude is stored before the rails and the jump change altitude.
        prevAltitude = altitude;
        // Rails run first, so a caught rail sets railMode and altitude before updateJump tests for
        // landing.
        updateRails();
        updateJump();
        // While a mission slot is selected, only the human collides with objects.
        if (inRange && (RaceTrack.selectedSlot == -1 || slot == 0)) {
            RaceTrack.collideObjects(this);
        }
    }

    /** Avança a animação atual conforme os ticks decorridos. */
    public final void advanceFrame() {
        // For example, row 7 has 3 frames of 4 ticks. Progress 13 gives step 3, which wraps to
        // progress 1 and step 0 with stepDone set, and frame 20 is shown. Only one wrap is taken
        // per call.
        progress += GameState.stepsPerFrame * 30 / 30;
        step = progress / frameTable[animId][0];
        if (step >= frameTable[animId].length - 1) {
            stepDone = true;
            progress -= (frameTable[animId].length - 1) * frameTable[animId][0];
            step = progress / frameTable[animId][0];
        }
        frame = frameTable[animId][step + 1];
    }

    /**
     * Lê o comando indicado: teclado para o jogador humano,
     * decisão simulada para os bots.
     */
    private boolean checkInput(byte key, boolean once) {
        boolean pressed = false;
        // GameState 114 and 101 report every key as released.
        if (GameState.state != 114 && GameState.state != 101) {
            /* Evento de controles invertidos. */
            if (RaceTrack.selectedSlot != -1 && RaceTrack.missionType == 6) {
                if (key == 1) {
                    key = 0;
                } else if (key == 0) {
                    key = 1;
                } else if (key == 2) {
                    key = 3;
                } else if (key == 3) {
                    key = 2;
                }
            }
            // Humans read the keyboard, and once selects press-only reads.
            if (isHuman) {
                if (!Input.pressed(key, once)) {
                    return pressed;
                }
            } else {
                // Bots decide per key; they never report keys 0 and 1, and kind 4 reports none. In
                // the air, key 2 is reported only while rising on the left half. On the ground it
                // is reported at random 1 time in 20, or whenever aligned is set while the bot is
                // right of centre.
                switch (key) {
                    case 2:
                        if (kind != 4) {
                            if (airborne) {
                                if (jumpVelocity < 0 && posX < 0) {
                                    break;
                                }
                                return pressed;
                            }
                            if (Input.randomBelow(20) == 0) {
                                pressed = true;
                            }
                            if (aligned && posX > 0) {
                                break;
                            }
                        }
                        return pressed;
                    case 3:
                        if (kind != 4) {
                            if (airborne) {
                                if (jumpVelocity < 0 && posX > 0) {
                                    break;
                                }
                                return pressed;
                            }
                            if (Input.randomBelow(20) == 0) {
                                pressed = true;
                            }
                            if (aligned && posX < 0) {
                                break;
                            }
                        }
                        return pressed;
                    // A bot holds button 4 only while rising in the air, which makes readTrick
                    // choose trick 4.
                    case 4:
                        if (kind != 4 && airborne && jumpVelocity < 0) {
                            break;
                        }
                        return pressed;
                    default:
                        return pressed;
                }
            }
            pressed = true;
            return pressed;
        }
        return false;
    }

    /** Derruba o piloto. */
    public final void knockOut() {
        // Kind 4 ignores knockouts.
        if (kind == 4) {
            return;
        }
        // A rider still in the post-landing chain window loses its streak.
        if (state == 0 && chainTimer > 0) {
            RaceTrack.endStreak(isHuman, true);
        }
        state = 5;
        // The rider pops upward and slows. Speed is halved and then capped at 333, so 800 becomes
        // 333 and 500 becomes 250.
        jumpVelocity = -3413;
        speed /= 2;
        if (speed > 333) {
            speed = 333;
        }
        railMode = -1;
        airborne = true;
        setFrame(12, 0);
        Audio.play((byte) 3, false, 0);
        // For the human, key state is reset, so held keys do not carry over into the recovery.
        if (isHuman) {
            Input.resetKeys();
            RaceTrack.showMessage = false;
        }
    }

    /** Devolve a manobra escolhida com o botão 4 e uma direção, ou -1. */
    private int readTrick() {
        // Button 4 plus key 3, 2, 0 or 1 chooses trick 0, 1, 2 or 3, each only if unlockedTricks
        // exceeds that number. Button 4 with no usable direction returns 4, and without button 4
        // the result is -1.
        int trick = -1;
        if (checkInput((byte) 4, false)) {
            trick = 4;
            int move;
            if (checkInput((byte) 3, false) && RaceTrack.unlockedTricks > 0) {
                move = 0;
            } else if (checkInput((byte) 2, false) && RaceTrack.unlockedTricks > 1) {
                move = 1;
            } else if (checkInput((byte) 0, false) && RaceTrack.unlockedTricks > 2) {
                move = 2;
            } else {
                if (!checkInput((byte) 1, false) || RaceTrack.unlockedTricks <= 3) {
                    return trick;
                }
                move = 3;
            }
            trick = move;
        }
        return trick;
    }

    /** Verifica a sequência 2, 1, 3 que completa o combo no corrimão. */
    private boolean checkCombo() {
        boolean done = false;
        // Needs more than four unlocked tricks. A wrong key does not reset progress, and holding a
        // key does not count twice, because each branch needs a specific comboCount.
        if (RaceTrack.unlockedTricks > 4) {
            if (checkInput((byte) 2, false) && comboCount == 0) {
                comboCount++;
            } else if (checkInput((byte) 1, false) && comboCount == 1) {
                comboCount++;
            } else if (checkInput((byte) 3, false) && comboCount == 2) {
                comboCount = 0;
                done = true;
            }
        }
        return done;
    }

    /** Aplica a gravidade durante o salto e trata a aterrissagem. */
    private void updateJump() {
        int rise = 0;
        if (airborne) {
            // Fixed point with 8 fractional bits. For example, a jump of -2560 becomes -2219 after
            // one step and altitude drops by 9. About 8 steps reach the top.
            for (int tick = GameState.stepsPerFrame; tick > 0; tick--) {
                jumpVelocity += 341;
                rise += jumpVelocity;
            }
            altitude += rise >> 8;
            // Landing happens at ground level or on a mode-1 rail, whatever the altitude.
            if (altitude >= groundLevel || railMode == 1) {
                // A knocked-out rider lands into recovery, state 6 with row 13.
                if (state == 5) {
                    altitude = groundLevel;
                    state = 6;
                    airborne = false;
                    setFrame(13, 0);
                } else if (state == 2 && step < 3 || state == 3 && step < 8
                        || state == 4 && step < frameTable[7 + chosenMove].length - 3) {
                    /* Manobra incompleta ao tocar o chão: queda. */
                    RaceTrack.endStreak(isHuman, false);
                    knockOut();
                } else {
                    // State 2 landing before step 5 slides sideways at 1280, in a direction set by
                    // the animation row and the parity of moveCount.
                    if (state == 2 && step < 5) {
                        if (moveCount % 2 == 1 && animId == 14 || moveCount % 2 == 0 && animId == 3) {
                            velX = 1280;
                        } else {
                            velX = -1280;
                        }
                    } else if (state == 3 && step < 10
                            || state == 4 && step < frameTable[7 + chosenMove].length - 1) {
                        delayTicks = 12;
                        jumpCooldown = 12;
                        if (isHuman) {
                            RaceTrack.chainLength = 0;
                        }
                    } else {
                        delayTicks = 4;
                    }
                    // On a mode-1 rail the rider stays at the rail's height instead of dropping to
                    // the ground.
                    if (railMode != 1) {
                        altitude = groundLevel;
                    }
                    // Only the human is credited for the trick in progress on landing, and only
                    // the human counts the half turn in moveCount. The chain timer restarts unless
                    // the streak is broken.
                    if (isHuman) {
                        if (state == 2) {
                            moveCount++;
                            if (pendingSwap) {
                                RaceTrack.addTrick(isHuman, 24, true);
                                pendingSwap = false;
                            } else {
                                RaceTrack.addTrick(isHuman, (frontside ? 5 : 10) + spinSteps, true);
                            }
                        } else if (state == 3) {
                            RaceTrack.addTrick(isHuman, (frontFlip ? 15 : 18) + flipSteps, true);
                        }
                        if (!RaceTrack.streakBroken) {
                            chainTimer = 0;
                        }
                        RaceTrack.spawnPopup(isHuman);
                    }
                    state = 0;
                    frame = 16;
                    airborne = false;
                }
            }
        } else if (state != 7 && state != 8 && railMode == -1) {
            altitude = groundLevel;
        }
        cameraOffset = (altitude - groundLevel) * 3 / 4;
    }

    /** Interpola os corrimãos do segmento e trata encaixe e colisão com eles. */
    private void updateRails() {
        // Each lane is interpolated between the current and next frame by how far trackPos has
        // passed frameDistance, shifted by 13 bits, i.e. in 8192ths. For example, x going from 40
        // to 80 at 4096 units in gives 60. The value 321 marks a lane without a rail in either
        // frame.
        for (int i = 0; i < 4; i++) {
            if (RaceTrack.frameLaneX[frameSlot][i] != 321 && RaceTrack.frameLaneX[nextFrameSlot][i] != 321) {
                RaceTrack.railX[i] = RaceTrack.frameLaneX[frameSlot][i]
                        + ((RaceTrack.frameLaneX[nextFrameSlot][i] - RaceTrack.frameLaneX[frameSlot][i])
                        * (trackPos - RaceTrack.frameDistance[frameSlot]) >> 13);
                RaceTrack.railY[i] = RaceTrack.frameLaneY[frameSlot][i]
                        + ((RaceTrack.frameLaneY[nextFrameSlot][i] - RaceTrack.frameLaneY[frameSlot][i])
                        * (trackPos - RaceTrack.frameDistance[frameSlot]) >> 13);
            } else {
                RaceTrack.railX[i] = 321;
            }
        }
        int leftRail = 0;
        int lostRail = 0;
        if (railMode != -1) {
            // The rail is lost if its lane disappears, or if the next frame holds another sector
            // that does not continue this one.
            if (RaceTrack.railX[railLane] == 321) {
                lostRail = 1;
            }
            if (RaceTrack.frameLaneSector[nextFrameSlot][railLane] != railId) {
                lostRail = 1;
                int currentRail = RaceTrack.frameLaneSector[frameSlot][railLane];
                int nextRail = RaceTrack.frameLaneSector[nextFrameSlot][railLane];
                /* Continua se o próximo trecho emenda com o atual. */
                if (RaceTrack.frameLaneX[nextFrameSlot][railLane] != 321 && RaceTrack.trackSectors[nextRail][8] == railMode
                        && RaceTrack.trackSectors[currentRail][5] == RaceTrack.trackSectors[nextRail][4]
                        && RaceTrack.trackSectors[currentRail][0] + RaceTrack.trackSectors[currentRail][1] == RaceTrack.trackSectors[nextRail][0]
                        && RaceTrack.trackSectors[currentRail][3] == RaceTrack.trackSectors[nextRail][2]) {
                    railId = nextRail;
                    lostRail = 0;
                }
            }
            // Losing the rail drops the rider to the ground, or into the air with no new tricks.
            if (lostRail != 0) {
                RaceTrack.spawnPopup(isHuman);
                if (altitude >= groundLevel) {
                    altitude = groundLevel;
                    state = 0;
                    airborne = false;
                } else {
                    state = 1;
                    airborne = true;
                    canStartTrick = false;
                    setFrame(0, 0);
                }
                railLane = 0;
                railMode = -1;
                railId = -1;
                jumpVelocity = 0;
                leftRail = 1;
            } else if (railMode == 1) {
                // A mode-1 rider leaves the sector once posX is beyond half of (width + 40) from
                // its centre. For example, width 60 allows 50 either side.
                int halfWidth = RaceTrack.trackSectors[RaceTrack.frameLaneSector[frameSlot][railLane]][6] + 40 >> 1;
                if (posX < RaceTrack.railX[railLane] - halfWidth || posX > RaceTrack.railX[railLane] + halfWidth) {
                    state = 1;
                    airborne = true;
                    canStartTrick = true;
                    railMode = -1;
                    railId = -1;
                    jumpVelocity = 0;
                    setFrame(0, 0);
                }
            } else {
                // On other rails, posX is locked to the lane. velX is set to the lane's x change
                // between the two frames, scaled by 256 / 8192.
                posX = RaceTrack.railX[railLane];
                velX = RaceTrack.frameLaneX[nextFrameSlot][railLane] - RaceTrack.frameLaneX[frameSlot][railLane] << 8 >> 13;
            }
        }
        for (int rail = 0; rail < 4; rail++) {
            // Looks for a new rail only while off any rail and on the ground, charging, balancing
            // or airborne.
            if (RaceTrack.railX[rail] != 321 && railMode == -1
                    && (state == 0 || state == 11 || state == 7 || state == 8 || state == 10 || airborne)) {
                if (RaceTrack.trackSectors[RaceTrack.frameLaneSector[frameSlot][rail]][8] == 1) {
                    if (leftRail != 0) {
                        leftRail = 1;
                    }
                    int halfWidth = RaceTrack.trackSectors[RaceTrack.frameLaneSector[frameSlot][rail]][6] >> 1;
                    // A larger altitude is lower. With railY 100, a falling or level rider between
                    // altitude 95 and 135 lands on a mode-1 top if inside its half width. A rider
                    // that has just lost a rail is put back in state 0 on the ground.
                    if (altitude - 35 <= RaceTrack.railY[rail]) {
                        if (altitude + 5 >= RaceTrack.railY[rail] && jumpVelocity >= 0
                                && posX > RaceTrack.railX[rail] - halfWidth && posX < RaceTrack.railX[rail] + halfWidth) {
                            railMode = 1;
                            railLane = rail;
                            railId = RaceTrack.frameLaneSector[frameSlot][railLane];
                            if (leftRail != 0) {
                                airborne = false;
                                altitude = groundLevel;
                                state = 0;
                            }
                        }
                    } else if (posX > RaceTrack.railX[rail] - halfWidth && posX < RaceTrack.railX[rail] + halfWidth
                            && prevX > RaceTrack.railX[rail] - halfWidth && prevX < RaceTrack.railX[rail] + halfWidth) {
                        if (railMode != 1 && altitude > RaceTrack.railY[rail]) {
                            knockOut();
                            if (RaceTrack.railX[rail] < 0) {
                                velX = 1280;
                            } else {
                                velX = -1280;
                            }
                        }
                    } else if (posX > RaceTrack.railX[rail] - (halfWidth + 40)
                            && posX < RaceTrack.railX[rail] + (halfWidth + 40)) {
                        if (prevX > RaceTrack.railX[rail]) {
                            posX = RaceTrack.railX[rail] + (halfWidth + 40) + 1;
                        } else {
                            posX = RaceTrack.railX[rail] - (halfWidth + 40) - 1;
                        }
                    }
                } else {
                    if (leftRail != 0) {
                        leftRail = 1;
                    }
                    int minX;
                    int maxX;
                    // The span between prevX and posX is checked, so a fast sideways move cannot
                    // skip over a thin rail.
                    if (posX < prevX) {
                        minX = posX;
                        maxX = prevX;
                    } else {
                        minX = prevX;
                        maxX = posX;
                    }
                    if (altitude - 35 <= RaceTrack.railY[rail]) {
                        // A falling rider in the 95-to-135 band, allowed to catch, and with the
                        // rail within 40 of the swept span starts balancing in state 7. Any state
                        // 2 or 3 trick in progress is credited first.
                        if (altitude + 5 >= RaceTrack.railY[rail] && jumpVelocity >= 0 && canCatchRail
                                && RaceTrack.railX[rail] + 40 >= minX && RaceTrack.railX[rail] - 40 <= maxX) {
                            if (state == 2 && step > 1) {
                                RaceTrack.addTrick(isHuman, (frontside ? 5 : 10) + spinSteps, true);
                            } else if (state == 3 && flipSteps > 0) {
                                RaceTrack.addTrick(isHuman, (frontFlip ? 15 : 18) + flipSteps - 1, true);
                            }
                            railLane = rail;
                            railId = RaceTrack.frameLaneSector[frameSlot][railLane];
                            railMode = RaceTrack.trackSectors[railId][8];
                            airborne = false;
                            state = 7;
                            comboCount = 0;
                            balanceSpeed = Input.random.nextInt() > 0 ? 1 : -1;
                            balance = 2048;
                            RaceTrack.addTrick(isHuman, 22, true);
                        }
                    } else if (RaceTrack.railX[rail] + 20 >= minX && RaceTrack.railX[rail] - 20 <= maxX) {
                        if (prevX > RaceTrack.railX[rail]) {
                            posX = RaceTrack.railX[rail] + 20 + 1;
                            velX = 1280;
                        } else {
                            posX = RaceTrack.railX[rail] - 20 - 1;
                            velX = -1280;
                        }
                    }
                }
            }
        }
        // While on any rail, altitude follows the rail's interpolated height, and state 7 shows
        // frame 9.
        if (railMode != -1) {
            if (state == 7) {
                frame = 9;
            }
            altitude = RaceTrack.railY[railLane];
        }
    }
}
