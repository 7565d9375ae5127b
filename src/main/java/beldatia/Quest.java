/*
 * Keeps the quest log: text rows by quest number, one state per number, and a Vector of taken
 * quest numbers. reset clears everything. startQuest marks a quest taken with state 1 and appends
 * it, and removeQuest takes it out and marks it 3. Quest 23 is random: startQuest rewrites its
 * text row and sets targetPlace and questType from the player's level and random draws, and
 * removeQuest clears them so the quest can be taken again.
 */
package beldatia;

import java.util.Vector;

public class Quest
{
	//任务内容库
	static String[][] questTexts ={
		     	{"" ,"去木叶村(1)的", "学校找伊鲁卡"},
			    {"" ,"去一乐拉面馆找卡", "西"},
					{"" ,"去东面的训练场找", "到一个卷轴，并与", "卡卡西对话"},
					{"" ,"去学校的校长室找", "三代火影"},
					{"" ,"无所事事，到处溜", "达"},
					{"" ,"帮小樱找佐助"},
					{"" ,"回木叶村见卡卡西"},
					{"" ,"去双塔山调查砂忍", "破坏活动"},
					{"" ,"勘九郎让你去荒凉", "之地"},

					{"" ,"前往死亡沙漠，打", "败我爱罗"},
				  {"" ,"得知大蛇丸的阴谋", "，通知火影"},
				  {"" ,"去矿井那里调查一", "下鬼鬼祟祟的人"},
				  {"" ,"大蛇丸在计划把木", "叶村毁掉，回木叶", "村向火影报告"},
				  {"" ,"去岩洞讨伐大蛇丸"},
					{"",""},{"",""},	

					{"体术秘诀", "去迷雾森林帮助李", "洛克找山鼠草" },
					{"大型昆虫", "去荒凉之地帮志乃","找大型昆虫" },
					{"井野的情书", "把井野的情书交给", "木叶村(4)中佐", "助" },

					{"烹饪材料", "帮拉面馆的店长去", "荒芜山采蛇麻草" },
	  			{"忍术修炼", "去荒芜山消灭土匪", "后，向卡卡西汇报"},
	  			{"寻找护额", "去训练场帮佐助找", "护额"},
	  			{"修行的报酬", "给天天一件忍服。"}, 	
	    		{"" ,"","",""}, {"",""}
    };

    /**
     * State 0 after reset, 1 after startQuest, 3 after removeQuest; both methods index it
     * directly, so number must be in 0..25.
     */
    static int  [] questStates = new int[26];
		/**
		 * Holds Integer objects; removeElement compares with equals, so a fresh Integer of the
		 * same number still matches.
		 */
		static Vector activeQuests = new Vector();//接取的任务
		
		/**
		 * Counts every startQuest call since reset, repeats included; removeQuest does not lower
		 * it.
		 */
		static int questCount;
		/**
		 * Index into BattleItemMenu.placeNames for the random quest, or -1 when none is active.
		 */
		static int targetPlace;
		/**
		 * Current random quest kind: 0 subjugation, 1 escort, 2 pick-up, 3 search, 4 delivery, −1
		 * none.
		 */
		static int questType;
		
		
		/**
		 * Text placed before and after a place name; rows 0–4 serve delivery, search, pick-up,
		 * escort and subjugation.
		 */
		final static String [][] randomQuestTexts = { new String []{"送包裹到", "驿站老板"}, 
																	  new String [] {"到", "找包裹"},
																	  new String []{"你要去", "护送委托人回木叶村"},
																	  new String []{"护送委托人到达", "驿站老板那"},
																	  new String []{"要消灭在", "为非作歹的敌人"}
																	};
	
		//初始化
    public static void reset()
    {
			questCount=0;//任务计数
			targetPlace=-1;//目标地点
			questType=-1;//随机任务类型
			
			
			activeQuests.removeAllElements(); //初始化任务信息
			for(int i = 0; i < questStates.length; i++)
				questStates[i] = 0;
    }
		

		//开始任务
    public static void startQuest( int number )
    {
				questCount++;										
				// Clearing all four slots first removes lines left from an earlier roll, since
				// search text fills only slot 1.
				if(number==23){//随机任务生成
						
					for(int j=0; j<questTexts[23].length; j++)
					 
				         questTexts[23][ j ]="";
						
				        // Higher levels allow more categories: below 10 only 0, then 0..1, 0..2,
				        // and from level 30 0..3. For example, level 25 gives abs(nextInt() % 3),
				        // which is 0, 1 or 2; taking abs of the remainder keeps it in 0..n−1 for
				        // negative draws too.
				        int category=0;
						if(BattleItemMenu.player.level<10){
							category=0;
						}else if(BattleItemMenu.player.level<20){
							category=Math.abs(  BattleItemMenu.random.nextInt() % 2 );
						}else if(BattleItemMenu.player.level<30){
							category=Math.abs(  BattleItemMenu.random.nextInt() % 3 );
						}else{
							category=Math.abs(  BattleItemMenu.random.nextInt() % 4 );
						}
						String name="";
						
						switch(category){
							case 0:{//包裹任务
								// Category 0 is search (type 3) or delivery (type 4) at place 15
								// or 21; search text stays whole in slot 1.
								switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 2 )
								{
									   case 0:{//寻物
									   				questTexts[ 23 ][ 0 ]="寻物任务";
									   				switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 2 )
												      {
           												      case 0:{targetPlace=15;break;}
											         case 1:{targetPlace=21;break;}
												    }
									   				name=randomQuestTexts[1][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[1][1];
									   				questTexts[23][ 1 ]=name;
									   				questType=3;
												    break;
									   }
									   case 1:{
									   			 questTexts[23][ 0 ]="送货任务";
									   			  switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 2 )
									   			  {
           												      	case 0:{targetPlace=15;break;}
											            case 1:{targetPlace=21;break;}
												      }
									   			  name=randomQuestTexts[0][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[0][1];
									   			  // Split after 8 characters, the fixed rows' line
									   			  // width; the prefix and suffix are 4 characters
									   			  // each, so the text is never shorter than 8.
									   			  questTexts[23][ 1 ]=name.substring(0, 8);
									   			  questTexts[23][ 2 ]=name.substring(8, name.length());
									   			  questType=4;
									   			  break;
									   }
								}
								break;
							}
							// Escort (type 1) or pick-up (type 2) among places 15, 21, 16 and 18.
							case 1:{
								switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 2 )
								{
									   case 0:{
									   			 questTexts[23][ 0 ]="护送任务";
									   			  switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 4 )
									   			  {
           												      	case 0:{targetPlace=15;break;}
											            case 1:{targetPlace=21;break;}
											            case 2:{targetPlace=16;break;}
											            case 3:{targetPlace=18;break;}
												      }
									   			  name=randomQuestTexts[3][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[3][1];
									   			  questTexts[23][ 1 ]=name.substring(0, 8);
									   			  questTexts[23][ 2 ]=name.substring(8, name.length());
									   			  questType=1;
									   			  break;
									   }
									   case 1:{
									   			 questTexts[23][ 0 ]="接送任务";
									   			  switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 4 )
									   			  {
           												      	case 0:{targetPlace=15;break;}
											            case 1:{targetPlace=21;break;}
											            case 2:{targetPlace=16;break;}
											            case 3:{targetPlace=18;break;}
												      }
									   			  name=randomQuestTexts[2][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[2][1];
									   			  questTexts[23][ 1 ]=name.substring(0, 8);
									   			  questTexts[23][ 2 ]=name.substring(8, name.length());
									    		questType=2;
									    		break;
									   }
								}
								break;
							}
							// Same as category 1 with places 22, 19 and 17 added.
							case 2:{
								switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 2 )
								{
									   case 0:{
									   			 questTexts[23][ 0 ]="护送任务";
									   			  switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 7 )
									   			  {
           												      	case 0:{targetPlace=15;break;}
											            case 1:{targetPlace=21;break;}
											            case 2:{targetPlace=16;break;}
											            case 3:{targetPlace=18;break;}
											            case 4:{targetPlace=22;break;}
											            case 5:{targetPlace=19;break;}
											             case 6:{targetPlace=17;break;}
												      }
									   			  name=randomQuestTexts[3][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[3][1];
									   			  questTexts[23][ 1 ]=name.substring(0, 8);
									   			  questTexts[23][ 2 ]=name.substring(8, name.length());
									   			  questType=1;
									   			  break;
									   }
									   case 1:{
									   			 questTexts[23][ 0 ]="接送任务";
									   			  switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 7 )
									   			  {
           												      	case 0:{targetPlace=15;break;}
											            case 1:{targetPlace=21;break;}
											            case 2:{targetPlace=16;break;}
											            case 3:{targetPlace=18;break;}
											            case 4:{targetPlace=22;break;}
											            case 5:{targetPlace=19;break;}
											             case 6:{targetPlace=17;break;}
												      }
									   			  name=randomQuestTexts[2][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[2][1];
									   			  questTexts[23][ 1 ]=name.substring(0, 8);
									   			  questTexts[23][ 2 ]=name.substring(8, name.length());
									    		questType=2;
									    		break;
									   }
								}
								break;
							}
							// Always subjugation, over category 2's seven places plus 23 and 20.
							case 3:{
							     questTexts[23][ 0 ]="征讨任务";
									 switch( Math.abs(  BattleItemMenu.random.nextInt() ) % 9 )
									 {
           				      	case 0:{targetPlace=15;break;}
											   case 1:{targetPlace=21;break;}
											   case 2:{targetPlace=16;break;}
											   case 3:{targetPlace=18;break;}
											   case 4:{targetPlace=22;break;}
											   case 5:{targetPlace=19;break;}
											   case 6:{targetPlace=17;break;}
											   case 7:{targetPlace=23;break;}
											   case 8:{targetPlace=20;break;}
									  }
									  name=randomQuestTexts[4][0]+BattleItemMenu.placeNames[targetPlace]+randomQuestTexts[4][1];
									  questTexts[23][ 1 ]=name.substring(0, 8);
									  questTexts[23][ 2 ]=name.substring(8, name.length());
									  questType=0;
							 		break;
							  }
						 }
					name=null;
					System.gc();
			 }

 // Appended without a duplicate check, so starting a quest twice lists it twice.
 activeQuests.addElement(new Integer( number )); //接取任务
 questStates[ number ] = 1;
		}


		//已完成任务
    public static void removeQuest( int number )
    {
        // Removes only the first match and does nothing if absent; the state becomes 3 either way.
        activeQuests.removeElement(new Integer( number )); //移除任务
        questStates[ number ] = 3;
				// The random quest goes back to state 0 with no place or type, so the next
				// startQuest(23) rolls a new one; row 23 keeps its text until then.
				if(number==23){
					targetPlace=-1;
					questType=-1;
					questStates[ number ] = 0;
				}
  	}
  

}
