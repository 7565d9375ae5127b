package beldatia;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle command menu and sell list screen. tab, iIndex, scrollTop and action are shared by both
 * key handlers, so the back and exit paths below reset them before the other screen reads them.
 */
public class BattleItemMenu
{
    //------------------容器等变量-----------------------------------------------

    static Random random = new Random();

    //------------------标志,状态变量,经常改变-----------------------------------

    int iIndex; //光标的位置，装备列表菜单选择的位置
    final static int DEFAULT_MODE = 1;

    //---------------------------------------------------------------------------
    static int baseOffset;
    //player等静态容器变量
    static BattleScreen player;        //玩家的实例指针
    static Enemy currentSprite; //敌人的精灵指针
    static Image arrowImage, cursorImage2, frameImage, buttonImage;
    static int[][] cachedData;

    //--------------------一般的临时标记,保存过程-----------------------------------
    int tab,scrollTop,choice2=0,action;
    //----------------------------------------------------------------------------

    String battleLabels[] = {"攻击", "忍术", "物品", "逃跑"};
    /**
     * dialogOpen is the sell confirmation (action 0 sells, 1 closes); busyFlag means the skill or
     * item submenu of the battle menu is open.
     */
    boolean dialogOpen, busyFlag;

    //--------------------------界面进行的方法------------------------------------

    public final void handleSellKey(int KeyCode)
    {
        // When player.hp is 0 only the category-2 list (buffQueue) is offered; otherwise tab picks
        // skillQueue (0) or itemQueue (1). Keys 0x32, 0x38, 0x35, 0x34 and 0x36 are the keypad
        // characters '2', '8', '5', '4' and '6'.
        if (player.hp==0)
        {
            if (!dialogOpen)
            {
                switch (KeyCode)
                {
                    case -0x1: //上,2
                    case 0x32:
                        // Up moves the index and the window top together, both floored at 0.
                        iIndex = iIndex > 0 ? iIndex - 1 : 0;
                        scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
                        break;
                    case -0x2: //下,8
                    case 0x38:
                        // With more than 5 entries the window shows 5 rows: scrollTop stops at
                        // size-5 while iIndex runs to size-1. Example: 8 entries, seven presses
                        // give iIndex 7, scrollTop 3.
                        if(BattleScreen.buffQueue.size()>5)
                        {
                            iIndex = iIndex < BattleScreen.buffQueue.size()-1 ? iIndex + 1 : BattleScreen.buffQueue.size()-1;
                            scrollTop = scrollTop < BattleScreen.buffQueue.size()-5 ? scrollTop + 1 : BattleScreen.buffQueue.size()-5;
                        }
                        else if (BattleScreen.buffQueue.size() > 0)
                        {
                            // With 5 or fewer entries scrollTop moves in step with iIndex, up to
                            // size-1.
                            scrollTop = scrollTop < BattleScreen.buffQueue.size()-1 ? scrollTop + 1 : BattleScreen.buffQueue.size()-1;
                            iIndex = iIndex<BattleScreen.buffQueue.size()-1?iIndex+1:BattleScreen.buffQueue.size()-1;
                        }
                        break;
                    case -0x6:
                    case -0x5: //选择,5
                    case 0x35:
                        // The dialog only opens on a non-empty list, so elementAt(iIndex) below
                        // has an entry to read.
                        if (BattleScreen.buffQueue.size()>0)
                        {
                            dialogOpen = true;//打开选项
                            action = 0;
                        }
                        break;
                    case -0x7:
                        // Back: clears the state timer and every cursor so the next opening starts
                        // at the top.
                        player.stateTimer = 0;
                        iIndex = 0;
                        tab = 0;
                        scrollTop = 0;
                        action = 0;
                        choice2 = 0;
                        break;//返回
                }
            }
            else
            {
                switch (KeyCode)
                {
                    case -0x1: //上,2
                    case 0x32:
                        // There are only two options, so either direction toggles action between 0
                        // (sell) and 1 (close).
                        action = action > 0 ? 0 : 1;
                        break;
                    case -0x2: //下,8
                    case 0x38:
                        action = action < 1 ? 1 : 0;
                        break;
                    case -0x5: //选择,5
                    case 0x35:
                    case -0x6:
                        switch (action)
                        {
                            case 0:
                                //卖掉道具，收入gold
                                int d=((Integer)BattleScreen.buffQueue.elementAt(iIndex)).intValue();
                                // skillStats[..][d][2] is the sale price credited to goldLimit.
                                // imageCache[..][d] is the quantity held; the entry leaves the
                                // list only when it reaches 0, so the dialog stays open for
                                // repeated sales of the same entry.
                                player.goldLimit += BattleScreen.skillStats[2][d][2];
                                BattleScreen.imageCache[2][d]--;
                                if (BattleScreen.imageCache[2][d] == 0)
                                {
                                    // removeElement matches by Integer.equals, so a new Integer
                                    // with the same value removes the stored one. The cursor
                                    // resets because later entries shift down one place.
                                    BattleScreen.buffQueue.removeElement(new Integer(d));
                                    iIndex=0;
                                    scrollTop=0;
                                    // Close on an empty list; otherwise the next select would read
                                    // an element that no longer exists.
                                    if (BattleScreen.buffQueue.size()==0)
                                    {
                                        dialogOpen = false;
                                    }
                                }


                                GameCanvas.showMessage("已成功卖掉" + BattleScreen.itemNames[2][d], 104, 10);

                                break;
                            case 1:
                                dialogOpen = false;
                                action = 0;
                                break;//关闭对话框
                        }

                        break;
                    case -0x7:
                        dialogOpen = false;
                        action = 0;
                        break;
                }
            }
        }
        else
        {
            // Stays 0 for any tab other than 0 or 1, which disables moving and opening the dialog.
            int SackMaxSize = 0;
            if (!dialogOpen)
            {
                switch (tab)
                {
                    case 0:
                        SackMaxSize = BattleScreen.skillQueue.size();
                        break;
                    case 1:
                        SackMaxSize = BattleScreen.itemQueue.size();
                        break;
                }
                switch (KeyCode)
                {
                    case -0x1: //上,2
                    case 0x32:
                        iIndex = iIndex > 0 ? iIndex - 1 : 0;
                        scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
                        break;
                    case -0x2: //下,8
                    case 0x38:
                        if(SackMaxSize>5)
                        {
                            iIndex = iIndex < SackMaxSize-1 ? iIndex + 1 : SackMaxSize-1;
                            scrollTop = scrollTop < SackMaxSize-5 ? scrollTop + 1 : SackMaxSize-5;
                        }
                        else if (SackMaxSize > 0)
                        {
                            scrollTop = scrollTop < SackMaxSize-1 ? scrollTop + 1 : SackMaxSize-1;
                            iIndex = iIndex<SackMaxSize-1?iIndex+1:SackMaxSize-1;
                        }
                        break;
                    case -0x6:
                    case -0x5: //选择,5
                    case 0x35:
                        if (SackMaxSize>0)
                        {
                            dialogOpen = true;//打开选项
                            action = 0;
                        }
                        break;
                    case -0x7:
                        player.stateTimer = 0;
                        iIndex = 0;
                        tab = 0;
                        scrollTop = 0;
                        action = 0;
                        choice2 = 0;
                        break;//返回
                    case -0x4: //右,6
                    case 0x36:
                        // Only two tabs here, so left and right both toggle between them, and the
                        // cursor resets because the lists differ in length.
                        tab = tab < 1 ? 1 : 0;
                        iIndex = 0;
                        scrollTop = 0;
                        break;
                    case -0x3: //左,4
                    case 0x34:
                        tab = tab > 0 ? 0 : 1;
                        iIndex = 0;
                        scrollTop = 0;
                        break;
                }
            }
            else
            {
                switch (KeyCode)
                {
                    case -0x1: //上,2
                    case 0x32:
                        action = action > 0 ? 0 : 1;
                        break;
                    case -0x2: //下,8
                    case 0x38:
                        action = action < 1 ? 1 : 0;
                        break;
                    case -0x5: //选择,5
                    case 0x35:
                    case -0x6:
                        Vector Sack=null;
                        switch (tab)
                        {
                            case 0:
                                Sack = BattleScreen.skillQueue;
                                break;
                            case 1:
                                Sack = BattleScreen.itemQueue;
                                break;
                        }
                        switch (action)
                        {
                            case 0:
                                //卖掉物品，收入gold
                                int d=((Integer)Sack.elementAt(iIndex)).intValue();
                                // Same sale rule as the hp==0 branch but indexed by tab; tab
                                // cannot change while the dialog is open because left and right
                                // are not handled there.
                                player.goldLimit += BattleScreen.skillStats[tab][d][2];
                                BattleScreen.imageCache[tab][d]--;
                                if (BattleScreen.imageCache[tab][d] == 0)
                                {
                                    Sack.removeElement(new Integer(d));
                                    iIndex=0;
                                    scrollTop=0;
                                    if (Sack.size()==0)
                                    {
                                        dialogOpen = false;
                                    }
                                }

                                GameCanvas.showMessage("已成功卖掉" + BattleScreen.itemNames[tab][d], 104, 10);
                                break;
                            case 1:
                                dialogOpen = false;
                                action = 0;
                                break;//关闭对话框
                        }

                        break;
                    case -0x7:
                        dialogOpen = false;
                        action = 0;
                        break;
                }
            }
        }
    }

    /**
     * Draws the enemy header, then either the four-command bar with the player's two value pairs
     * or the open submenu list.
     */
    public final void paint(Graphics g)
    {
        //画角色的信息(上面)
        drawBar(g,0,176, 0, 24);//画角色的菜单
        g.setColor(0); //画名字
        // Enemy.stats[kind][6] selects the category name; the same column decides whether skill 8
        // works in handleUseKey.
        g.drawString(Enemy.enemyNames[currentSprite.enemyKind], 8, 9, 20);
        g.drawString(Enemy.categoryNames[Enemy.stats[currentSprite.enemyKind][6]], 70, 9, 20);
        g.drawString(String.valueOf(currentSprite.hp), 130, 9, 20);
        //主菜单
        if (!busyFlag)
        {

            drawBar(g,0,176, 130, 154);
            drawBar(g,0,176, 160, 202);
            //画菜单
            g.setColor(0x0);
            for (int d = 0; d < battleLabels.length; d++)
            {
                // x = 16 + 32d + 8d - d = 16 + 39d, giving 16, 55, 94, 133. Anchor 20 is TOP|LEFT.
                g.drawString(battleLabels[d], 16+(d<<5)+(d<<3)-d, 138, 20);
            }
            // The selected command is drawn again over its plain label, with an outline.
            drawOutlinedString(g,battleLabels[tab],16+(tab<<5)+(tab<<3)-tab,138,20);


            g.setColor(0x000000);
            g.drawImage(frameImage, 7, 168, 20);
            // Each clip opens one 16x16 cell and the image is offset so the wanted cell lands in
            // it: drawn at x 32 the clip shows image columns 16-31, drawn at x 0 it shows columns
            // 48-63.
            g.setClip(48, 168, 16, 16);
            g.drawImage(buttonImage, 32, 168, 20);
            g.setClip(48, 186, 16, 16);
            g.drawImage(buttonImage, 00, 186, 20);
            // A 7-pixel-wide clip with the image drawn at x -2 shows arrow columns 90-96.
            g.setClip(88, 171, 7, 10);
            g.drawImage(arrowImage, -2, 171, 20);
            g.setClip(88, 189, 7, 10);
            g.drawImage(arrowImage, -2, 189, 20);

            // Current and maximum side by side: gold against maxGold, attackPower against defense.
            // The item effects in handleUseKey cap the first of each pair at the second.
            drawNumber(g,player.gold, 66, 171);
            drawNumber(g,player.maxGold, 96, 171);
            drawNumber(g,player.attackPower, 66, 189);
            drawNumber(g,player.defense, 96, 189);
        }
        else//子菜单
        {
            drawBar(g,0,176, 130, 202);//画出剩下的重绘界面
            //画其它的东西(面板和菜单)
            int tempLength=0,tempCost=0;
            g.setColor(0x0);

            // tab 1 lists effectQueue with costs, tab 2 lists buffQueue with quantities. Rows are
            // 18 px apart ((n<<4)+(n<<1)), so row 3 sits at y 136+54 = 190.
            switch (tab)
            {
                case 1://忍术菜单
                    int size=BattleScreen.effectQueue.size();
                    // More than 4 entries: rows scrollTop..scrollTop+3 are shown, which needs
                    // scrollTop <= size-4, the cap handleUseKey keeps for this submenu.
                    if (size>4)
                    {
                        for (int d = scrollTop; d < scrollTop + 4; d++)
                        {
                            int kind=((Integer)BattleScreen.effectQueue.elementAt(d)).intValue();
                            g.drawString(BattleScreen.skillDescriptions[kind][0], 10,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                            g.drawString(String.valueOf(BattleScreen.skillCosts[kind]), 120,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                        }
                        //绘制
                        g.drawImage(cursorImage2, 70, 136 + ((iIndex - scrollTop) << 4) + ((iIndex - scrollTop) << 1), 20);
                    }
                    else
                    {
                        // With 4 or fewer entries the cursor row is taken from scrollTop, which
                        // the up and down keys move in step with iIndex.
                        if (size>0)
                        {
                            for (int d = 0; d < size; d++)
                            {
                                int kind=((Integer)BattleScreen.effectQueue.elementAt(d)).intValue();
                                g.drawString(BattleScreen.skillDescriptions[kind][0], 10,  136 + (d << 4) + (d << 1), 20);
                                g.drawString(String.valueOf(BattleScreen.skillCosts[kind]), 120,  136 + (d << 4) + (d << 1), 20);
                            }
                            //绘制

                            g.drawImage(cursorImage2, 70, 136 + (scrollTop << 4) + (scrollTop << 1), 20);
                        }
                    }
                    break;
                case 2://道具菜单
                    size=BattleScreen.buffQueue.size();
                    if (size>4)
                    {
                        for (int d = scrollTop; d < scrollTop + 4; d++)
                        {
                            int kind=((Integer)BattleScreen.buffQueue.elementAt(d)).intValue();
                            g.drawString(BattleScreen.itemNames[2][kind], 10,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                            g.drawString(String.valueOf(BattleScreen.imageCache[2][kind]), 120,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                        }
                        //绘制
                        int kind=((Integer)BattleScreen.buffQueue.elementAt(iIndex)).intValue();
                        g.drawImage(cursorImage2, 70, 136 + ((iIndex - scrollTop) << 4) + ((iIndex - scrollTop) << 1), 20);
                    }
                    else
                    {
                        if (size>0)
                        {
                            for (int d = 0; d < size; d++)
                            {
                                int kind=((Integer)BattleScreen.buffQueue.elementAt(d)).intValue();
                                g.drawString(BattleScreen.itemNames[2][kind], 10,  136 + (d << 4) + (d << 1), 20);
                                g.drawString(String.valueOf(BattleScreen.imageCache[2][kind]), 120,  136 + (d << 4) + (d << 1), 20);
                            }
                            //绘制
                            int kind=((Integer)BattleScreen.buffQueue.elementAt(scrollTop)).intValue();

                            g.drawImage(cursorImage2, 70, 136 + (scrollTop << 4) + (scrollTop << 1), 20);
                        }
                        else
                        {
                            // Anchor 17 is HCENTER|TOP, so the text is centred on x 88.
                            g.drawString("暂无道具", 88, 38, 17);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Battle menu keys. Outside the submenu, left and right wrap tab over 0..3, and all keys are
     * ignored while player.skillActive is set.
     */
    public final void handleUseKey(int KeyCode)
    {
        if (!busyFlag)
        {        //未打开子菜单

                if (!player.skillActive)
                {
                    switch (KeyCode)
                    {
                        case -0x3: //左,4
                        case 0x34:
                            tab = tab > 0 ? tab - 1 : 3;
                            break;
                        case -0x4: //右,6
                        case 0x36:
                            tab = tab < 3 ? tab + 1 : 0;
                            break;
                        case -0x6:
                        case -0x5: //选择,5
                        case 0x35:
                            switch (tab)
                            {
                                case 0:
                                    // Math.abs(Integer.MIN_VALUE) is still negative, but it is
                                    // even, so %2 gives 0 and the two attacks stay equally likely.
                                    int iTemp=Math.abs(random.nextInt());


                                    if (iTemp%2==0)
                                        {
                                            player.skillId =0;
                                        }
                                    else player.skillId =1;
                                    // skillId 0 and 1 are the plain attacks; skills from the
                                    // submenu start at 2.
                                    player.skillActive = true;
                                    player.frame = 0;
                                    break;
                                case 1://忍术菜单
                                    //调出菜单
                                    if (BattleScreen.effectQueue.size()>0)
                                    {
                                        busyFlag=true;
                                    }
                                    break;
                                case 2:
                                    // The submenu opens only on a non-empty list, so
                                    // elementAt(iIndex) there has an entry.
                                    if (BattleScreen.buffQueue.size()>0)
                                    {
                                        busyFlag=true;
                                    }
                                    //调出菜单
                                    break;
                                case 3://逃跑菜单
                                    //如果成功了
                                    int iRandom=Math.abs(random.nextInt());
                                    // Half of escape attempts succeed. Success clears battle-only
                                    // status, restores speed, and drops the enemy and cached
                                    // sprites so System.gc can reclaim them.
                                    if (iRandom%2==0) //成功了，回到主界面
                                    {
                                        playStageMusic();
                                        busyFlag = false;
                                        player.skillLocked = false;
                                        player.state = 0;
                                        player.poisoned = false;
                                        player.weakened = false;
                                        player.baseSpeed = player.maxSpeed;
                                        currentSprite = null;
                                        cachedData=null;
                                        tab=0;
                                        BattleScreen.hudSprite=null;

                                        BattleScreen.enemySprite=null;

                                        System.gc();
                                    }
                                    else
                                    {
                                        GameCanvas.showMessage("很不幸!你没跑掉!", 104, 10);
                                        GameCanvas.pendingBack = true;
                                    }
                                    break;
                            }
                            break;
                    }
                }

        }
        else        //子菜单(忍术或道具)
        {
            int j = 0;
            switch (KeyCode)
            {
                case -0x7:
                    busyFlag = false;
                    scrollTop = 0;
                    break;
                case -0x5:
                case -0x6:
                case 0x35: //如果选择了道具或者技能
                    switch (tab)
                    {
                        case 1://忍术菜单
                            //如果玩家的CP够释放
                            int iCode=((Integer)BattleScreen.effectQueue.elementAt(iIndex)).intValue();
                            player.skillId =iCode+2; //咒语编号开始
                            if (player.attackPower>=BattleScreen.skillCosts[player.skillId -2])
                            {
                                player.skillActive = true; //展开技能

                                //装载精灵对象
                                switch (player.skillId)
                                {
                                        case 2:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(11);
                                            break;
                                        case 3:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(3);
                                            break;
                                        case 4:
                                        case 5:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(12);
                                            break;
                                        case 6:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(2);
                                            break;
                                        // Ends the battle the same way as a successful escape;
                                        // execution still reaches the deduction below, so the
                                        // skill is paid for.
                                        case 7://逃跑,回到开始状态
                                            playStageMusic();
                                            player.skillLocked = false;
                                            player.state = 0;
                                            player.poisoned = false;
                                            player.weakened = false;
                                            player.baseSpeed = player.maxSpeed;

                                            cachedData=null;//内存释放

                                            BattleScreen.hudSprite=null;

                                            BattleScreen.enemySprite=null;

                                            player.skillActive = false;

                                            currentSprite = null;

                                            System.gc();//随时内存回收

                                            break;
                                        case 8:
                                            // Works only on enemies whose stats[..][6] is 0. A
                                            // failure returns before the cost is taken and leaves
                                            // the submenu open.
                                            if (Enemy.stats[currentSprite.enemyKind][6]!=0) //如果不成功
                                            {
                                                player.skillActive = false;
                                                GameCanvas.showMessage("只对人类的敌人有效!", 104, 10);
                                                return;
                                            }
                                            else currentSprite.escaping = true;
                                            // Reached only on success, since the failure path has
                                            // returned.
                                            currentSprite.escapeCount = 0;
                                            break;
                                        case 12:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(1);
                                            break;
                                        case 9:

                                            // Passive skill: returns before the cost is taken,
                                            // with the submenu still open.
                                            GameCanvas.showMessage("被动技能，无法使用!", 104, 10);
                                            player.skillActive = false;

                                            return;
                                    }
                                    // Every case that does not return is charged here, then the
                                    // menu goes back to the first command with the cursor at the
                                    // top.
                                    player.attackPower -= BattleScreen.skillCosts[player.skillId -2];
                                    busyFlag=false;
                                    scrollTop=0;
                                    tab=0;
                                    iIndex=0;
                                    player.frame = 0;

                                    break;
                            }
                            else //如果不成功
                            {
                                GameCanvas.showMessage("查克拉不足了", 104, 10);
                            }
                            break;
                        case 2://道具菜单
                            //记录下道具的类型(编号)
                            if (player.skillLocked!=true)
                            {
                                iCode=((Integer)BattleScreen.buffQueue.elementAt(iIndex)).intValue();
                                // skillStats[2][code][0] is the effect kind and [1] its amount: 0
                                // clears weakened, 1 clears poison and restores speed, 2 adds to
                                // gold up to maxGold, 3 adds to attackPower up to defense.
                                // Example: gold 80, maxGold 100, amount 30 gives 100.
                                switch (BattleScreen.skillStats[2][iCode][0])
                                {
                                        case 0:
                                            player.weakened = false;
                                            break;
                                        case 1:
                                            player.poisoned = false;
                                            player.baseSpeed = player.maxSpeed;
                                            break;
                                        case 2:
                                            // damage carries the amount so showingDamage can
                                            // display it.
                                            player.damage = BattleScreen.skillStats[2][iCode][1];
                                            player.gold+=BattleScreen.skillStats[2][iCode][1];
                                            if (player.gold>player.maxGold)
                                            {
                                                player.gold=player.maxGold;
                                            }
                                            player.showingDamage=true;
                                            break;
                                        case 3:
                                            player.damage = BattleScreen.skillStats[2][iCode][1];
                                            player.attackPower+=BattleScreen.skillStats[2][iCode][1];
                                            if (player.attackPower>player.defense)
                                            {
                                                player.attackPower=player.defense;
                                            }
                                            player.showingDamage=true;
                                            break;
                                }
                                // Uses up one; the entry leaves the list at zero, the same rule as
                                // selling.
                                BattleScreen.imageCache[2][iCode]--;

                                if (BattleScreen.imageCache[2][iCode]==0)
                                {
                                    BattleScreen.buffQueue.removeElement(new Integer(iCode));
                                }
                                player.numberX=123;//伤害数字原点坐标
                                player.numberY=60;//伤害数字原点坐标

                                busyFlag=false;
                                tab=0;//回到第一菜单
                                scrollTop=0;
                                iIndex=0;
                                player.skillLocked=true;
                            }
                            else
                            {
                                GameCanvas.showMessage("一回合只能使用一次!", 104, 10);
                            }
                            break;
                    }

                    break;
                case -0x1: //上,2
                case 0x32:
                    // Up lowers the window top and the index together, both floored at 0.
                    scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
                    iIndex = iIndex > 0 ? iIndex - 1 : 0;
                    break;
                case -0x2: //下,8
                case 0x38:
                    int SackMaxSize;
                    switch (tab)
                    {
                        case 1:
                            SackMaxSize=BattleScreen.effectQueue.size();
                            // Window of 4 rows: scrollTop stops at size-4, iIndex at size-1.
                            // Example: 6 entries, five presses give iIndex 5, scrollTop 2.
                            if (SackMaxSize>4)
                            {
                                scrollTop = scrollTop < SackMaxSize-4 ? scrollTop + 1 : SackMaxSize-4;
                                iIndex = iIndex<SackMaxSize-1?iIndex+1:SackMaxSize-1;
                            }
                            else if (SackMaxSize>0)
                            {
                                // With 4 or fewer entries both move together up to size-1; paint
                                // takes the cursor row from scrollTop.
                                scrollTop = scrollTop < SackMaxSize-1 ? scrollTop + 1 : SackMaxSize-1;
                                iIndex = iIndex<SackMaxSize-1?iIndex+1:SackMaxSize-1;
                            }

                            break;
                        case 2:
                            SackMaxSize=BattleScreen.buffQueue.size();
                            if (SackMaxSize>4)
                            {
                                scrollTop = scrollTop < SackMaxSize-4 ? scrollTop + 1 : SackMaxSize-4;
                                iIndex = iIndex<SackMaxSize-1?iIndex+1:SackMaxSize-1;
                            }
                            else if (SackMaxSize>0)
                            {
                                scrollTop = scrollTop < SackMaxSize-1 ? scrollTop + 1 : SackMaxSize-1;

                                iIndex = iIndex<SackMaxSize-1?iIndex+1:SackMaxSize-1;
                            }

                            break;
                    }
                    break;
            }
        }
    }

}
