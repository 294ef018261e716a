import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
    public static final byte ACTION_CANCEL = 5;
    public static int screenWidth,screenHeight,centerY;
    public boolean active;
    public static final String offLabel = "Off";
    public static final StringBuffer loseMessage = new StringBuffer("You have lost!\n\n");
    public static final StringBuffer enemyLabel = new StringBuffer("Enemy");
    public final byte cellHeight,colCount;
    public SpriteSheet hudIcons;
    public Font font;
    public int fontHeight;
    public final byte maxItems;
    public final byte cellLimitY;
    public int pendingCount;
    public SpriteSheet iconSheet,dialogPanel;
    public StringBuffer[] labels;
    public static byte[] blastRadius;
    public AiController[] armies;
    public AiController activeSquad;
    public int armyIndex;
    public int eventIndex;
    public boolean busy;
    public int cameraX,cameraY;
    public int cursorX,cursorY;
    public Fighter selectedUnit;
    public short cursorPosY;
    public boolean paused;
    public byte state;
    public final byte maxRange;
    public int boardWidth,clipHeight;
    public int frameCount;
    public final byte[][] directions;
    public byte cursorCol2,cursorCol;
    public boolean canSelect;
    public int dialogWidth,dialogHeight;
    public final int menuStride;
    public StringBuffer bannerText;
    public Fighter activeUnit;
    public int textX,frameIndex2,iconWidth;
    public int menuLeft,menuTop;
    public int infoTextX;
    public int infoTextY;
    public int iconX,iconY,panelCount;
    public int iconPose;
    public int holdFrames;
    public int actionTimer,hudCount,hudY,hudWidth,hudHeight;
    public boolean armyChanged;
    public Fighter reserveUnit;
    public StringBuffer messageText;
    public int[] menuItemIndex;
    public boolean[] menuItemEnabled;
    public int actionIndex,actionsLeft,submenuX,submenuY,submenuWidth,submenuHeight,submenuTop,actionCount,rowOffset;
    public int msgX,msgY,msgWidth,msgFullHeight;
    public int menuCursor;
    public boolean menuEnabled[];
    public int msgColors[];
    public String msgTitle,menuLabels[];
    public boolean msgAnimating;
    public int msgHeight;
    public final byte defaultTile;
    public SpriteInfo effects[];
    public byte frameData[][];
    public byte spawnOrder[];
    public LineWalker missions[];
    public int projectileCount;
    public int projectileLimit;
    public LineWalker nextMission;
    public boolean effectsActive;
    public static final byte KEY_PAUSE = 17;
    public int attackerDamage;
    public static int cellSize;
    public static final byte CHAIN_LENGTH = 5;
    
    public void layoutMenu()
    {
        int localCursorX=0;
        int localCursorY=0;
        
        int fighterX=toScreenX(activeUnit.posX)+8;
        int fighterY=toScreenY(activeUnit.posY)+8;
        
        if (fighterX+infoTextX<boardWidth-5)
        {
            // panel to the right of the unit
            menuLeft=fighterX;
            iconX=menuLeft+10;
            localCursorX=1;
        }
        else
        {
            // panel to the left of the unit
            menuLeft=fighterX-infoTextX;
            iconX=menuLeft+infoTextX-20;
            localCursorX=0;
        }
        
        // Opens upwards when the panel stays more than 5 pixels below the top, otherwise below the
        // unit.
        if (fighterY-infoTextY-panelCount>5)
        {
            // draw upwards
            menuTop=fighterY-6-infoTextY-panelCount;
            iconY=menuTop+infoTextY;
            localCursorY=0;
        }
        else
        {
            // draw downwards
            iconY=fighterY+6;
            menuTop=iconY+panelCount-1;
            localCursorY=1;
        }
        textX=menuLeft+(iconWidth>>1)+4;
        frameIndex2=menuTop+4;
        // Pose 0 to 3 picks the pointer frame: bit 0 for right, bit 1 for downwards.
        iconPose=localCursorX+(localCursorY<<1);
        holdFrames++;
    }
    
    public boolean hasMoreSteps()
    {
        return holdFrames<actionTimer;
    }
    
    public void drawPanel(Graphics g)
    {
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0xffffff);
        g.fillRoundRect(menuLeft, menuTop, infoTextX, infoTextY, 8,8);
        g.setColor(0);
        g.drawRoundRect(menuLeft, menuTop, infoTextX, infoTextY, 8,8);
        hudIcons.drawFrame(g,16+iconPose,iconX, iconY);
        drawMultiline(g, bannerText,textX,frameIndex2, (byte)1);
    }
    
    public void clearTip()
    {
        reserveUnit = null;
        messageText = new StringBuffer();
        armyChanged = false;
    }
    
    public void showTip(Fighter unit,boolean showAtBottom)
    {
        reserveUnit=unit;
        messageText.setLength(0);
        messageText
        .append(reserveUnit.label)
        .append('\n')
        .append("HP: ")
        .append(reserveUnit.health)
        .append('/')
        .append(reserveUnit.maxHealth)
        .append('\n')
        .append("AP: ")
        .append(reserveUnit.energy)
        .append('/')
        .append(reserveUnit.rage);
        
        int fh=dialogPanel.getWidth2(0);
        int textMargin=10;
        
        hudWidth=textMargin+fh;
        hudWidth+=multilineWidth(messageText);
        
        hudHeight=Math.max(fh, (cellSize*3)+(2));
        
        if(showAtBottom)
        {
            int xi=toScreenX(reserveUnit.posX)+8;
            int yi=toScreenY(reserveUnit.posY)+8;
            int padding=11;
            
            // centre the tip over the unit, keeping it on the board
            int cursorDrawX=xi-(hudWidth>>1);
            // Near the left edge the tip starts at the unit; near the right it ends left of the
            // unit.
            if(cursorDrawX<0)
            {
                cursorDrawX=xi;
            }
            else if(cursorDrawX+hudWidth>boardWidth)
            {
                cursorDrawX=xi-hudWidth-padding;
            }
            
            // above the unit, or below it if there is no room
            int cursorDrawY=yi-hudHeight-padding;
            // Put above the unit by default; moved below when it would cross the top.
            if(cursorDrawY<0)
            {
                cursorDrawY=yi+padding;
            }
            this.hudCount = cursorDrawX;
            hudY = cursorDrawY;
        }
    }
    
    public void updateTip()
    {
        armyChanged=false;
        // Tips are only offered in these states, for unit cells, when the active army is not
        // human.
        if(state==0
        || state==3
        || state==4
        || state==5)
        {
            Structure selectedUnit=getCellObject(cursorCol2,cursorCol);
            if(canSelect
            && !busy
            && selectedUnit!=null
            && this.selectedUnit!=selectedUnit
            && selectedUnit.type==1
            && selectedUnit.getAction(eventIndex)<=1
            && !activeSquad.human)
            {
                showTip((Fighter)selectedUnit,true);
                armyChanged=true;
            }
        }
    }
    
    public void drawTip(Graphics g)
    {
        g.translate(hudCount, hudY);
        
        drawBox(g,0xeebb22, 0,0,hudWidth,hudHeight);
        drawMultiline(g, messageText, 20,1, (byte)0);
        
        setTintColor(g,0xeebb22,64);
        g.drawRect(0,0,15,15);
        
        // The rank selects the icon frame drawn in the 15-pixel square at the top left.
        dialogPanel.drawFrame(g,reserveUnit.rank,1,1);
        
        g.translate(-hudCount, -hudY);
    }
    
    public void initMenu()
    {
        menuItemIndex = new int[7];
        menuItemEnabled = new boolean[7];
        submenuWidth = hudIcons.getWidth2(28);
        submenuTop = 0;
        actionCount = cellSize+(2);
        // Centres the text cell inside a row that is two pixels taller.
        rowOffset = (actionCount-cellSize)>>1;
        actionIndex = actionsLeft = submenuY = submenuX = 0;
    }
    
    public void addMenuItem(int oi)
    {
        // At most seven items fit the menu arrays; extra items are dropped silently.
        if (actionsLeft < 7)
        {
            menuItemIndex[actionsLeft] = oi;
            ++actionsLeft;
        }
    }
    
    public boolean placeSubmenu(final Fighter source, final boolean resetSelectedItem,final boolean placeLeft)
    {
        int sx = toScreenX(source.posX)+8;
        int sy = toScreenY(source.posY)+8;
        
        // Eight pixels of border plus one row per item; three items with cellSize 16 give 8+3*18 =
        // 62.
        submenuHeight = 8+actionsLeft*actionCount;
        submenuY = (clipHeight-submenuHeight)>>1;
        
        final int minMenuGap=13;
        boolean placedLeft=placeLeft;
        
        int totalWidth=submenuWidth+minMenuGap;
        boolean canPlaceLeft, canPlaceRight;
        
        // free space to the left ?
        canPlaceLeft=totalWidth<sx;
        // free space to the right ?
        canPlaceRight=sx+totalWidth<screenWidth;
        
        // Keeps the requested side if it fits; otherwise takes left when left fits, else right,
        // even if neither fits.
        if((!canPlaceLeft||!placedLeft)
        &&(!canPlaceRight||placedLeft))
        {
            placedLeft=canPlaceLeft;
        }
        submenuX = sx+(placedLeft?-totalWidth:minMenuGap);
        
        if(resetSelectedItem)
        {
            actionIndex=0;
            menuItemEnabled[0] = true;
        }
        // False means the requested side could not be used, which handleMenuKey signals with
        // vibration and a sound.
        return placedLeft==placeLeft;
    }
    
    public void handleMenuKey(int key)
    {
        // The old highlight is cleared before the index moves and the new one set after, so only
        // one item stays marked.
        menuItemEnabled[actionIndex] = false;
        switch (key)
        {
        case 0:
            // Up and down wrap around the list of actionsLeft items.
            actionIndex=actionIndex>0?(actionIndex-1):(actionsLeft-1);
            break;
        case 1:
            actionIndex=actionIndex<actionsLeft-1?(actionIndex+1):0;
            break;
        case 2:
        case 3:
            if(!placeSubmenu(selectedUnit, false,key==2))
            {
                vibrate2(attackerDamage, 10);
                playMusic((byte)6);
            }
            break;
        default:
            break;
        }
        menuItemEnabled[actionIndex] = true;
        playMusic((byte)0);
    }
    
    public void drawSubmenu(Graphics g)
    {
        int height;
        final int shapeBorder=4;
        
        g.setClip(0,0,screenWidth,screenHeight);
        g.translate(submenuX,submenuY);
        
        g.setClip(0,shapeBorder,submenuWidth,submenuHeight-(shapeBorder<<1));
        g.setColor(0xbb9977);
        g.fillRect(0,shapeBorder,submenuWidth,submenuHeight-(shapeBorder<<1));
        g.setColor( 0);
        g.drawLine(0, shapeBorder,   0, submenuHeight-shapeBorder);
        g.drawLine(submenuWidth-1, shapeBorder,   submenuWidth-1, submenuHeight-shapeBorder);
        
        g.setClip(0,0,screenWidth,screenHeight);
        height = 5;
        for (int i = 0; i < actionsLeft; ++i)
        {
            if (i == actionIndex)
            {
                g.setColor(0xeedddd);
                g.setClip(0,0,screenWidth,screenHeight);
                
                g.fillRect(1, height-1, submenuWidth-2, actionCount);
            }
            drawTextAligned(g, labels[menuItemIndex[i]], submenuWidth>>1, height+rowOffset-1, (byte)1);
            height += actionCount;
        }
        hudIcons.drawFrame(g, 28, 0, 0);
        hudIcons.drawFrame(g, 29, 0, submenuHeight-4);
        g.translate(-submenuX, -submenuY);
    }
    
    public void setMessage(String title,String[] options)
    {
        initMessage(title,options.length);
        for(int i=0;i<options.length;++i)
            setMessageLine(i,options[i],false);
        layoutMessage();
    }
    
    public void initMessage(String title,int count)
    {
        msgTitle=new String(title);
        menuLabels=new String[count];
        menuEnabled=new boolean[count];
        msgColors=new int[count];
        
        for(int i=0;i<menuEnabled.length;++i)
        {
            menuEnabled[i]=true;
            msgColors[i]=0xff0000;
        }
        menuCursor=0;
        msgColors[menuCursor]=0xffffff;
        msgAnimating=true;
        msgHeight=0;
    }
    
    public void setMessageLine(int index,String text,boolean layout)
    {
        menuLabels[index]=new String(text);
        menuEnabled[index]=true;
        if(layout)
        {
            layoutMessage();
        }
    }
    
    public void layoutMessage()
    {
        final int padding=2;
        final int gap=2;
        final int lineHeight=fontHeight+gap;
        final int itemCount=menuLabels.length;
        
        int yi,w,wmax;
        yi=lineHeight;
        yi+=padding;
        
        yi+=5;
        
        yi+=itemCount*(lineHeight);
        yi+=padding;
        
        msgFullHeight=yi;
        
        wmax=font.stringWidth(msgTitle);
        for(int i=0;i<itemCount;++i)
        {
            w=font.stringWidth(menuLabels[i]);
            if(w>wmax)
            {
                wmax=w;
            }
        }
        // The box is never narrower than 80 pixels.
        msgWidth=Math.max(wmax+(padding<<1)+(gap<<2),80);
        msgX=(screenWidth-msgWidth)>>1;
        
        // Before the first growth frame msgHeight is 0, so the box starts at centerY.
        msgY=msgHeight==0
                ?centerY
                :(screenHeight-msgHeight)>>1;
    }
    
    public void moveMessageCursor(int step)
    {
        // Skips disabled entries, wrapping at both ends; at least one entry must be enabled or
        // this loops forever.
        do
        {
            menuCursor+=step;
            if(menuCursor<0)
                menuCursor=menuLabels.length-1;
            else if(menuCursor>=menuLabels.length)
                menuCursor=0;
        }
        while(!menuEnabled[menuCursor]);
        playMusic((byte)0);
        // The newly selected line is reset to white and the others fade in drawMessage.
        msgColors[menuCursor]=0xffffff;
    }
    
    public void drawMessage(Graphics g)
    {
        final int margin=10;
        int yi,colorIndex;
        final int py=msgY;
        
        g.translate(msgX,msgY);
        g.setClip(0, 0, msgWidth+1, msgHeight+1);
        g.setColor(0);
        g.fillRect(0,0,msgWidth,msgHeight);
        
        g.setColor(0xc0c0c0);
        g.drawRect(0,0,msgWidth,msgHeight);
        
        if(!msgAnimating)
        {
            g.setFont(font);
            yi=3;
            
            colorIndex=0xc0c0c0;
            g.setColor(colorIndex);
            
            g.drawString(msgTitle,msgWidth>>1,yi,17);
            
            yi+=fontHeight+3;
            
            g.setColor(colorIndex);
            g.drawLine(margin, yi, msgWidth-margin, yi);
            
            yi+=4;
            
            for(int i=0;i<menuLabels.length;++i)
            {
                // unselected entries fade back towards red
                if(i!=menuCursor && msgColors[i]>0xff0000)
                {
                    // Subtracts 0x11 from both green and blue, so white fades to pure red in 15
                    // frames.
                    msgColors[i]-=0x1111;
                }
                if(!menuEnabled[i])
                {
                    colorIndex=0x707070;
                }
                else
                {
                    colorIndex=msgColors[i];
                }
                
                g.setColor(colorIndex);
                
                g.drawString(menuLabels[i],msgWidth>>1,yi,17);
                
                yi+=fontHeight;
                
                if(i<menuLabels.length-1)
                {
                    yi+=2;
                }
            }
        }
        else
        {
            // grow the box towards its full height
            int stepY=msgFullHeight-msgHeight;
            // Grows by half the remaining gap each frame, at least 1: 40 left grows by 20, then
            // 10, and so on.
            stepY>>=1;
            
            msgHeight+=stepY==0?1:stepY;
            if(msgHeight>=msgFullHeight)
            {
                msgHeight=msgFullHeight;
                msgAnimating=false;
            }
            msgY=(screenHeight-msgHeight)>>1;
        }
        
        // Undo uses the Y from before this frame, since the growth step can change msgY.
        g.translate(-msgX, -py);
    }
    
    public void clearMessage2()
    {
        menuEnabled=null;
        msgTitle=null;
        menuLabels=null;
        msgColors=null;
    }
    
    public void readFrames(DataInputStream stream) throws IOException
    {
        frameData=new byte[8][];
        for(int i=0;i<8;++i)
        {
            frameData[i]=readBytes(stream);
        }
        
        effects=new SpriteInfo[50];
        for(int i=0;i<50;++i)
        {
            effects[i]=new SpriteInfo();
        }
        missions=new LineWalker[10];
        for(int i=0;i<10;++i)
        {
            missions[i]=new LineWalker();
        }
        nextMission=new LineWalker();
    }
    
    public void updateEffects()
    {
        if(projectileCount<projectileLimit)
        {
            spawnBlast(5);
        }
        for (int i=0;i<effects.length ;++i)
        {
            SpriteInfo currentFx=effects[i];
            if(currentFx.frameIndex>0)
            {
                switch(currentFx.animSpeed)
                {
                case 0:
                {
                    // offsets are packed as two nibbles per frame
                    byte[] page=frameData[currentFx.priority];
                    // The step index counts up from 0 as frameIndex counts down from the page
                    // length, so each page entry is used once per frame, in order.
                    byte step=(byte)(page.length-currentFx.frameIndex);
                    // Low nibble is X and high nibble is Y, both biased by 8: a byte 0x3A gives X
                    // offset 10-8=2 and Y offset 3-8=-5.
                    byte offsetX=(byte)(((page[step]&15)-8));
                    byte offsetY=(byte)((((page[step]>>4)&15)-8));
                    currentFx.left+=(offsetX+(byte)randomInt(3));
                    currentFx.top+=(offsetY+(byte)randomInt(3));
                    break;
                }
                case 1:
                {
                    currentFx.right=currentFx.left;
                    currentFx.bottom=currentFx.top;
                    LineWalker lw=missions[currentFx.priority];
                    lw.advance(15);
                    currentFx.left=(short)lw.x;
                    currentFx.top=(short)lw.y;
                    break;
                }
                case 2:
                    currentFx.right=currentFx.left;
                    currentFx.bottom=currentFx.top;
                    nextMission.advance(15);
                    currentFx.left=(short)nextMission.x;
                    currentFx.top=(short)nextMission.y;
                    break;
                case 3:
                    if(currentFx.frameCount==0)
                    {
                        // the head moves the whole chain of five segments
                        -- currentFx.frameIndex;
                        byte intensity=(byte)randomInt(64);
                        currentFx.left+=(short)randomInt(5);
                        currentFx.top+=(short)randomInt(5);
                        currentFx.priority = intensity;
                        SpriteInfo lastFx=currentFx;
                        // Each segment starts where the previous one ends, so right/bottom take
                        // the predecessor's new left/top.
                        for(int j=i+1;j<i+5;++j)
                        {
                            currentFx=effects[j];
                            currentFx.left+=(short)randomInt(5);
                            currentFx.top+=(short)randomInt(5);
                            currentFx.right=lastFx.left;
                            currentFx.bottom=lastFx.top;
                            currentFx.priority =intensity;
                            --currentFx.frameIndex;
                            lastFx=currentFx;
                        }
                        // The last segment gets back one frame because the shared decrement after
                        // the switch also lowers it.
                        ++currentFx.frameIndex;
                        // Skip the four segments already handled so the outer loop does not move
                        // them a second time.
                        i+=4;
                    }
                    break;
                case 4:
                    currentFx.left=(short)(currentFx.right+randomInt(3));
                    currentFx.top=(short)(currentFx.bottom+randomInt(3));
                    break;
                case 5:
                    nextMission.advance(15);
                    currentFx.left=(short)nextMission.x;
                    currentFx.top=(short)nextMission.y;
                    break;
                case 6:
                    ++currentFx.frameCount;
                    spawnHit(currentFx.left+randomInt(5),currentFx.top+randomInt(5),currentFx.priority-1);
                    break;
                case 7:
                    ++currentFx.frameCount;
                    if(currentFx.frameIndex==1)
                    {
                        spawnSpark(currentFx.left,currentFx.top,currentFx.priority-1);
                    }
                    break;
                case 8:
                    currentFx.top-=randomBelow(2)+1;
                    if((currentFx.frameIndex&3)==1)
                    {
                        spawnBurst(currentFx.right,currentFx.bottom,currentFx.priority-1);
                    }
                    break;
                default:
                    break;
                }
                // Every live effect loses one frame per update; a slot is free again once this
                // reaches zero or below.
                --currentFx.frameIndex;
            }
        }
    }
    
    public boolean checkEffectStatus()
    {
        boolean allStopped=true;
        // Stops at the first live effect; the result also updates effectsActive.
        for(int i=0;i<effects.length&&allStopped;++i)
            allStopped&=effects[i].frameIndex<=0;
        return effectsActive=!allStopped;
    }
    
    public void spawnEffect(final byte type, final int area)
    {
        // move the effect origin 8 pixels in the given direction
        cameraX+=directions[area][1]<<3;
        cameraY+=directions[area][0]<<3;
        
        switch(type)
        {
        case 0:
            projectileCount=0;
            projectileLimit=1;
            spawnBlast(2);
            break;
        case 1:
            projectileLimit=4;
            projectileCount=0;
            
            for(int i=0;i<4;++i)
            {
                spawnBlast(8);
            }
            
            break;
        case 2:
            projectileCount=0;
            projectileLimit=10;
            spawnBlast(5);
            break;
        case 3:
            spawnArrow();
            break;
        case 4:
            spawnWave();
            break;
        case 5:
            spawnScatter();
            break;
        case 6:
            spawnFlash(area);
            break;
        default:
            break;
        }
        effectsActive=true;
        // Pixel positions become cells by dividing by 16; the cleared area grows with the effect's
        // radius, so a radius of 2 clears (2+1)*2 = 6.
        clearMarkers(cameraY>>4, cameraX>>4, (blastRadius[type]+1)<<1);
    }
    
    public void spawnUnits(int cameraX,int cameraY)
    {
        int i=0,effectSlot=0;
        // Stops early once no effect slot is free, leaving the remaining spawn entries unused.
        while(i<spawnOrder.length && effectSlot!=-1)
        {
            if( (effectSlot=findFreeEffect())!=-1)
            {
                SpriteInfo frame=effects[effectSlot];
                frame.left=(short)cameraX;
                frame.top=(short)cameraY;
                frame.priority=spawnOrder[i];
                frame.animSpeed=0;
                frame.frameCount=(byte)randomBelow(8);
                // Lifetime equals the page length so case 0 reads each packed offset exactly once.
                frame.frameIndex=(byte)(frameData[frame.priority].length);
                
                effectsActive=true;
            }
            ++i;
        }
        clearMarkers(cameraY>>4,cameraX>>4, 1);
        
        playMusic((byte)5);
    }
    
    public void spawnArrow()
    {
        int effectSlot=findFreeEffect();
        if(effectSlot!=-1)
        {
            nextMission.start(cameraX, cameraY, cursorX, cursorY);
            SpriteInfo ammo=effects[effectSlot];
            ammo.left=(short)cameraX;
            ammo.top=(short)cameraY;
            ammo.right=(short)nextMission.x;
            ammo.bottom=(short)nextMission.y;
            ammo.animSpeed=2;
            ammo.frameCount=9;
            // Same frame count rule as blasts, since case 2 advances the shared walker 15 pixels
            // per frame.
            ammo.frameIndex=(byte)(nextMission.length/15+1);
        }
    }
    
    public void spawnWave()
    {
        nextMission.start(cameraX, cameraY, cursorX, cursorY);
        // The path is split into equal parts for the wave segments; with integer division a length
        // of 50 gives parts of 8.
        int lengthPerWave=nextMission.length/6;
        int slot=findFreeSlot(5);

        if(slot!=-1)
        {
            SpriteInfo frame=effects[slot];
            frame.animSpeed=3;
            frame.frameIndex=10;
            frame.priority=0;
            frame.right=(short)cameraX;
            frame.bottom=(short)cameraY;
            frame.frameCount=0;
            nextMission.advance(lengthPerWave);
            frame.left=(short)nextMission.x;
            frame.top=(short)nextMission.y;
            SpriteInfo previousframe=frame;
            for(int i=1;i<4;++i)
            {
                frame=effects[slot+i];
                frame.animSpeed=3;
                frame.frameIndex=10;
                frame.priority=0;
                frame.frameCount=1;
                frame.right=previousframe.left;
                frame.bottom=previousframe.top;
    
                for(int j=0;j<lengthPerWave;++j)
                    nextMission.step();
                
                frame.left=(short)nextMission.x;
                frame.top=(short)nextMission.y;
                previousframe=frame;
            }
            // the last segment ends at the cursor
            frame=effects[slot+5-1];
            frame.frameCount=1;
            frame.animSpeed=3;
            frame.frameIndex=10;
            frame.priority=0;
            frame.left=(short)cursorX;
            frame.top=(short)cursorY;
            frame.right=previousframe.left;
            frame.bottom=previousframe.top;
        }
    }
    
    public void spawnFlash(int facing)
    {
        int effectSlot=findFreeEffect();
        if(effectSlot!=-1)
        {
            nextMission.start(cameraX, cameraY, cursorX, cursorY);
            SpriteInfo frame=effects[effectSlot];
            frame.left=(short)cameraX;
            frame.top=(short)cameraY;
            frame.animSpeed=5;
            frame.frameIndex=(byte)(nextMission.length/15+1);
            frame.frameCount=(byte)facing;
        }
    }
    
    public void spawnScatter()
    {
        nextMission.start(cameraX, cameraY, cursorX, cursorY);
        // Rounds up so 25 steps of clength cover the whole path: a length of 60 gives 60/25=2 plus
        // 1 for the remainder, so 3.
        int clength=nextMission.length/25;
        if((nextMission.length%25)>0)
            ++clength;
        // A zero-length path still needs a nonzero step.
        if(clength==0)
            clength=1;
        
        int effectSlot=findFreeSlot(25);
        if(effectSlot!=-1)
        {
            for(int j=0;j<25;++j)
            {
                SpriteInfo frame=effects[effectSlot+j];
                // sprite frames 11 to 14, one per group of six
                frame.frameCount=(byte)(11+j/6);
                if(frame.frameCount>14)
                    frame.frameCount=14;
                // Centres each sprite on the current path point using that frame's size.
                frame.left=(short)(nextMission.x-(iconSheet.getWidth2(frame.frameCount)>>1));
                frame.top=(short)(nextMission.y-(iconSheet.getHeight2(frame.frameCount)>>1));
                frame.right=frame.left;
                frame.bottom=frame.top;
                frame.animSpeed=4;
                frame.frameIndex=20;
                
                nextMission.advance(clength);
            }
        }
    }
    
    public void spawnBlast(int range)
    {
        if(findFreeEffect()==-1)
        {
            return;
        }
        // The projectile number indexes both missions and effects, so projectileLimit must stay at
        // most 10 (missions length), and slots 0 to limit-1 are used whether or not findFreeEffect
        // returned them.
        LineWalker lw=missions[projectileCount];
        
        lw.start(cameraX,cameraY,cursorX+randomInt(range)
        ,cursorY+randomInt(range));
        
        SpriteInfo frame=effects[projectileCount];
        frame.left=frame.right=(short)cameraX;
        frame.top=frame.bottom=(short)cameraY;
        frame.animSpeed=1;
        // Priority stores the walker index so case 1 of updateEffects can find this projectile's
        // path.
        frame.priority=(byte)projectileCount;
        frame.frameCount=8;
        // Frames needed to cover the path at 15 pixels per step, plus one: a length of 100 gives
        // 100/15+1 = 7.
        frame.frameIndex=(byte)(lw.length/15+1);
        ++projectileCount;
    }
    
    public void spawnSpark(int x, int y, int intensityLevel)
    {
        if(intensityLevel>=0)
        {
            int index=findFreeEffect();
            if(index!=-1)
            {
                SpriteInfo frame=effects[index];
                frame.left=(short)x;
                frame.top=(short)y;
                frame.right=frame.left;
                frame.bottom=frame.top;
                frame.animSpeed=7;
                frame.frameCount=19;
                frame.frameIndex=6;
                frame.priority=(byte)intensityLevel;
            }
            effectsActive=true;
        }
    }
    
    public void spawnBurst(int x, int y,int intensityLevel)
    {
        if(intensityLevel>=0)
        {
            int index=findFreeEffect();
            if(index!=-1)
            {
                SpriteInfo frame=effects[index];
                frame.right=(short)x;
                frame.bottom=(short)y;
                
                frame.left=(short)(x+randomInt(8));
                frame.top=(short)y;
                frame.animSpeed=8;
                frame.frameCount=10;
                frame.frameIndex=(byte)(10+randomInt(5));
                
                frame.priority=(byte)intensityLevel;
            }
            effectsActive=true;
        }
    }
    
    public void spawnHit(int x,int y,int intensityLevel)
    {
        if(intensityLevel>=0)
        {
            int index=findFreeEffect();
            if(index!=-1)
            {
                SpriteInfo frame=effects[index];
                frame.left=(short)x;
                frame.top=(short)y;
                frame.animSpeed=6;
                frame.frameCount=15;
                frame.frameIndex=4;
                frame.priority=(byte)intensityLevel;
            }
            effectsActive=true;
        }
    }
    
    public int findFreeEffect()
    {
        for(int i=0;i<effects.length;++i)
        {
            if(effects[i].frameIndex<=0)
                return i;
        }
        return -1;
    }
    
}
