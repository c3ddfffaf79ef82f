/*
 * Runs a mobile game's screen on its own thread: each tick calls paint, which dispatches on a byte
 * state to draw intro pictures, ring-shaped icon menus, paged text, save and load prompts, or the
 * scene held by SpriteManager and TileMap. States live on a 16-entry stack. pushState saves the
 * current state, popState restores it, and gotoState pops down to a target, so a screen such as
 * the menu slide animation runs on top and then returns to whatever opened it. Key callbacks only
 * record mapped key bytes, and paint consumes them once per frame. Level, hero position, stats and
 * flags are written to one RMS record and replayed later through the spawn state.
 */
package valtatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * paint and the two key callbacks are synchronized on this instance, so a key event can only
 * change the key fields between frames, never in the middle of one.
 */
public final class IsoHemanCanvas extends GameCanvas implements Runnable
{
	// ========== 对话框 ==========
	DialogBox dialog;

	// ========== 游戏状态 ==========
	// 状态值通过字节类型存储，用于 switch(state) 分发 paint() 中的每帧逻辑
	static final byte STATE_MESSAGE  = Byte.MIN_VALUE; // -128: 显示 splashText
	static final byte STATE_SOUND_PROMPT = 0;          // 0: 询问"是否开启音效"，YES/NO选择
	static final byte STATE_INTRO_1  = 1;              // 1~3: 开场图片依次显示
	static final byte STATE_INTRO_2  = 2;
	static final byte STATE_INTRO_3  = 3;
	static final byte STATE_TITLE    = 4;              // 4: 标题画面，按确认键进入主菜单
	static final byte STATE_MENU     = 6;              // 6: 主菜单
	static final byte STATE_CONTINUE = 7;              // 7: 续关确认（YES 恢复生命并重新载入本关，NO 返回主菜单）
	static final byte STATE_GAME     = 8;              // 8: 游戏进行中
	static final byte STATE_SETTINGS = 9;              // 9: 设置子菜单（音效开关/选项选择）
	static final byte STATE_DIALOG   = 10;             // 10: 对话框进行中
	static final byte STATE_SPAWN    = 11;             // 11: 按保存的位置数据载入关卡，然后返回上一状态
	static final byte STATE_ANIM     = 12;             // 12: 菜单切换动画（完成后换成 pendingAnim 的菜单）
	static final byte STATE_PAUSE    = 13;             // 13: 暂停菜单
	static final byte STATE_HELP     = 14;             // 14: 帮助文本页
	static final byte STATE_ABOUT    = 15;             // 15: 关于文本页
	static final byte STATE_LOAD     = 16;             // 16: 读取存档（无存档时显示提示）
	static final byte STATE_SAVE     = 17;             // 17: 保存游戏（已有存档时先确认覆盖）
	static final byte STATE_SAVED    = 18;             // 18: 保存成功提示
	static final byte STATE_NEW_GAME = 19;             // 19: 新游戏（开始关卡 0）
	static final byte STATE_AREA_END = 20;             // 20: 区域结束，进入下一区域或显示结局文本
	static final byte STATE_ENDING   = 21;             // 21: 结局文本逐页显示
	static final byte STATE_LEVEL_UP = 22;             // 22: 只更新主角（无输入）并绘制场景
	static final byte STATE_STATS    = 23;             // 23: 属性面板

	// ========== Canvas 常量 ==========
	private static final int SCREEN_HEIGHT   = 320;
	private static final int SCREEN_WIDTH    = 240;
	/**
	 * At 80 ms per frame the loop runs at most 12.5 frames per second, so a 16-frame intro step
	 * lasts about 1.28 seconds.
	 */
	private static final int TIMER_INTERVAL  = 80;     // 主循环间隔（毫秒）

	// ========== Canvas 核心方法：渲染 & 输入 ==========

	// 主渲染方法：每帧由此方法驱动，switch(state) 分发当前状态逻辑
	// 状态转移通过 navStack/state 的压栈和出栈实现
	public final synchronized void paint(Graphics g)
	{
		// 每帧设置默认字体
		g.setFont(smallFont);
		// 取出按下的键作为本帧按键
		if (pendingKey != Byte.MIN_VALUE)
		{
			// pendingKey is cleared only at the end of paint, so a press that arrived since the
			// last frame is delivered exactly once as frameKey.
			frameKey = pendingKey;
		}
		// 加载期间：绘制 loading.png + 进度条
		if (loading)
		{
			// advanceLoading can add past 100 before painting, so progress is clamped here.
			if (loadProgress > 100)
				loadProgress = 100;
			drawBackground(0);
			tmpX = (SCREEN_WIDTH - loadingImage.getWidth()) >> 1;
			tmpY = SCREEN_HEIGHT - loadingImage.getHeight() - 8;
			g.drawImage(loadingImage, tmpX, tmpY, 0);
			g.setColor(0x50E0);
			// The bar is up to 82 px wide and uses 8 bits of fixed point; for example 50% gives
			// (12800/100)*82 = 10496, shifted right by 8 = 41 px.
			g.fillRect(tmpX + 12, tmpY + 3, ((loadProgress << 8) / 100 * 82) >> 8, 4);
			frameKey = pendingKey = Byte.MIN_VALUE;  // 加载期间清除输入
			if (keyUpPending)
			{
				heldKey = Byte.MIN_VALUE;
				keyUpPending = false;
			}
			return;  // 加载期间不渲染游戏画面
		}
		switch (state)
		{
			case STATE_MESSAGE:	// -128
				drawText(splashText, 0, SCREEN_HEIGHT >> 1, 0, 0xFFFFFF);
				break;

			// ---- 开场音效选择——YES/NO 选择后进入开场图片 ----
			case STATE_SOUND_PROMPT:	// 0
				// The left soft key (okKey) answers yes and turns sound on; the right soft key
				// (confirmKey) answers no.
				if (frameKey == okKey[2] || frameKey == confirmKey[2])
				{
					soundFlag = (byte)(frameKey == okKey[2] ? 1 : 0);
					// Moves to STATE_INTRO_1. loadStateImage then loads "/1.png", because picture
					// names are the state number. The frame counter restarts so the first picture
					// gets a full 16 frames.
					state++;
					loadStateImage();
					frameCounter = 0;
				}
				else
				{
					fillScreen(0xFFFFFF);
					drawText("是否开启音效？", (SCREEN_WIDTH - smallFont.stringWidth("是否开启音效？")) >> 1, (SCREEN_HEIGHT - lineHeight) >> 1, 0, 0xFF9600);
					drawStateIcon(okKey);
					drawStateIcon(confirmKey);
				}
				break;

			// ---- 开场图片，每 16 帧切换一张 ----
			case STATE_INTRO_1:
			case STATE_INTRO_2:
			case STATE_INTRO_3:
				// Counting from the reset to 0, the picture changes at 16, 32 and 48 frames; the
				// third change lands on STATE_TITLE, which also plays sound 0.
				if (frameCounter != 0 && (frameCounter & 0xF) == 0)
				{
					state++;
					loadStateImage();
					if (state == STATE_TITLE)
						playSound((byte) 0);
				}
				else
				{
					drawBackground(0xFFFFFF);
				}
				break;

			// ---- 标题画面，按确认键加载资源并进入主菜单 ----
			case STATE_TITLE:	// 4
				// 15 is what mapKeyCode returns for the select key and the 5 key.
				if (frameKey == 15)
				{
					loadResources();
					// When a save exists the ring opens with the cursor on the load entry (index
					// 1); otherwise it opens on index 0.
					setFrames(mainMenuKeys, saveExists ? 1 : 0);
					pushState(STATE_MENU);
				}
				else
				{
					drawBackground(0);
					// The logo is shown for 4 frames out of every 8, which makes it blink.
					if ((frameCounter & 7) < 4)
						screenGraphics.drawImage(logoImage, (SCREEN_WIDTH - logoImage.getWidth()) >> 1, SCREEN_HEIGHT - 2 - logoImage.getHeight(), 0);
				}
				break;

			case STATE_MENU:	// 6 - 主菜单
				// Cursor indices follow the order of mainMenuKeys, so entries added to that array
				// need a matching case here.
				if (frameKey == okKey[2] || frameKey == 15)
				{
					switch (cursorIndex)
					{
						case 0: // 从关卡 1 开始
							resetLevel();
							loadLevel(1, false, false);
							pushState(STATE_GAME);
							break;
						case 1: // 读取存档
							// STATE_LOAD is pushed under STATE_ANIM, so the menu slides out first,
							// then the pop lands on the load screen with MENU still beneath it for
							// the way back.
							pushState(STATE_LOAD);
							startAnim(null, -1);
							pushState(STATE_ANIM);
							break;
						case 2: // 新游戏
							pushState(STATE_NEW_GAME);
							startAnim(null, -1);
							pushState(STATE_ANIM);
							break;
						case 3: // 设置子菜单
							// startAnim must come before the pushes, because it records
							// submenuKeys as the icon set that STATE_ANIM installs once the
							// slide-out ends.
							startAnim(submenuKeys, 0);
							pushState(STATE_SETTINGS);
							pushState(STATE_ANIM);
							break;
						case 4: // 帮助
							startAnim(null, -1);
							setText("^游戏操作说明\n移动：\n~方向键或2,4,6,8键控制正向移动，1,3,7,9键控制斜向移动。" + "\n^快速跑动：\n~双击移动按键并且持续按住。" + "\n^普通攻击：\n~5号键。" + "\n^蓄力攻击：\n~按住5号键并持续一段时间。下次攻击将呈现蓄力攻击。" + "\n^普通跳跃：\n~0号键。" + "\n^普通防御：\n~*号键。" + "\n更多操作技能将在游戏进行中给予提示。");
							pushState(STATE_HELP);
							pushState(STATE_ANIM);
							break;
						case 5: // 关于
							startAnim(null, -1);
							setText("^关于游戏：\n~示例软件有限公司\n中国地区独家发行\n^客服电话：\n~000-00000000\n^客服邮箱：support@publisher.example\n^版权说明：~(c)2007\n示例工作室\n版权所有\n^游戏网站：\n~www.games.example");
							pushState(STATE_ABOUT);
							pushState(STATE_ANIM);
							break;
						case 6: // 退出
							// Clearing this ends the run loop, which then quits the application.
							running = false;
							break;
					}
				}
				else
				{
					// startSlide only reacts to the up and down values 5 and 9; updateMenuAnim
					// redraws the ring every frame, animating or not.
					startSlide(frameKey);
					updateMenuAnim();
				}
				break;

			// ---- 续关确认——OK 恢复生命重新载入本关，CANCEL 返回主菜单 ----
			case STATE_CONTINUE:	// 7
				world.drawScene(g);
				drawCenteredImage(1);
				drawStateIcon(okKey);
				drawStateIcon(confirmKey);
				if (frameKey == confirmKey[2])
				{
					if (dialog != null) { dialog.close(); dialog = null; }
					setFrames(mainMenuKeys, 1);
					// Leaves the game and pops everything above the main menu, with the cursor on
					// the load entry.
					gotoState(STATE_MENU);
				}
				else
				if (frameKey == okKey[2])
				{
					if (dialog != null) { dialog.close(); dialog = null; }
					PlayerCharacter hero = (PlayerCharacter) world.getSprite(0);
					// The hero comes back with exactly one life and full HP. syncStats runs before
					// the reload so that the level is rebuilt with these values.
					hero.setLives((byte) 1);
					hero.addHp(hero.maxHp);
					world.syncStats();
					// Unwinding to MENU before pushing GAME keeps the stack shallow: the game sits
					// directly on the menu, whatever was stacked before.
					gotoState(STATE_MENU);
					loadLevel(level, false, true);
					pushState(STATE_GAME);
				}
				break;

			// ---- 游戏进行中主循环 ----
			// 每帧流程：随机音效 → 更新精灵 → 更新相机 → 渲染场景 → 绘制HUD → 绘制按键提示
			case STATE_GAME:		// 8
				if (frameKey == fireKey[2])
				{
					// 打开暂停菜单
					setFrames(stageOrder, 0);
					pushState(STATE_PAUSE);
				}
				else
				if (frameKey == menuKey[2])
				{
					// 打开属性面板
					world.syncStats();
					pushState(STATE_STATS);
				}
				else
				{
					// nextRandom returns 0..127, so the area's ambient sound (ids 1 to 3, loaded
					// by loadLevel) starts on about one frame in 128.
					if (nextRandom() == 0)
					{
						playSound((byte)(area + 1));
					}
					logDebug(254, 0, "0");
					// heldKey carries a key that is still held, for continuous movement; frameKey
					// carries a fresh press for one frame only.
					world.updateSprites(heldKey, frameKey);
					world.updateVisibleList();
					logDebug(254, 1, "1");
					world.updateCamera(false);
					logDebug(254, 2, "2");
					world.drawScene(g);
					logDebug(254, 3, "3");
					drawHud();
					drawStateIcon(fireKey);
					// When the hero has unspent points, the menu-key hint is drawn only on one
					// frame in four, which makes it flash.
					if (blinkEnabled)
					{
						if ((frameCounter & 3) == 0)
							drawStateIcon(menuKey);
					}
					else
					{
						drawStateIcon(menuKey);
					}
				}
				break;

			// ---- 设置子菜单：前两项为音效开/关，其余为选项选择；BACK 返回上一菜单 ----
			case STATE_SETTINGS:	// 9
				if (frameKey == okKey[2] || frameKey == 15)
				{
					// Positions 0 and 1 are sound off and sound on, so the cursor index itself
					// becomes soundFlag. Positions 2 to 4 pick the option that getDifficulty turns
					// into -1..1.
					if (cursorIndex < 2)
					{
						soundFlag = cursorIndex;
						if (soundFlag == 0)
							effects.stopAll();
						else
							playSound((byte) 4);
					}
					else
					{
						selectedItem = cursorIndex;
					}
				}
				else
				if (frameKey == backKey[2])
				{
					// Once popped, the state tells which menu opened the settings. The matching
					// icon set is restored with the cursor back on its settings entry: position 3
					// on the main menu, 2 on the pause menu.
					popState();
					if (state == STATE_MENU)
						startAnim(mainMenuKeys, 3);
					else
						startAnim(stageOrder, 2);
					pushState(STATE_ANIM);
				}
				else
				{
					startSlide(frameKey);
				}
				updateMenuAnim();
				drawStateIcon(okKey);
				drawStateIcon(backKey);
				break;

			// ---- 对话框：对话中由对话框处理按键，否则正常更新精灵 ----
			case STATE_DIALOG:	// 10
				// While isTalking() is true the world keeps running under the dialog; otherwise
				// the dialog alone receives the keys.
				if (dialog.isTalking())
				{
					world.updateSprites(heldKey, frameKey);
					world.updateCamera(false);
				}
				else
				{
					dialog.update(heldKey, frameKey);
				}
				world.updateVisibleList();
				world.drawScene(g);
				break;

			// ---- 按保存的位置数据载入关卡，然后弹出回到上一状态 ----
			case STATE_SPAWN:	// 11
				// Runs for a single frame: it loads spawnLevel and puts the hero at the stored
				// position, then pops back to the state below. loadSave puts STATE_GAME there.
				loadLevel(spawnLevel, true, true);
				world.tickSprites();
				world.updateVisibleList();
				popState();
				break;

			// ---- 菜单切换动画；完成后换成 pendingAnim 的键集和 pendingIndex ----
			case STATE_ANIM:		// 12
				// updateMenuAnim returns true only after the slide-out reaches index 0. At that
				// point the pending icon set and cursor are installed, and the screen underneath
				// takes over.
				if (updateMenuAnim())
				{
					setFrames(pendingAnim, pendingIndex);
					popState();
				}
				break;

			// ---- 暂停菜单 ----
			case STATE_PAUSE:		// 13
				if (frameKey == okKey[2])
				{
					switch (cursorIndex)
					{
						// Resume: the pop returns to GAME, and STATE_ANIM is then pushed above it
						// so the pause ring slides out before play continues.
						case 0:
							popState();
							startAnim(null, -1);
							pushState(STATE_ANIM);
							break;
						case 1:
							pushState(STATE_SAVE);
							startAnim(null, -1);
							pushState(STATE_ANIM);
							break;
						case 2:
							startAnim(submenuKeys, 0);
							pushState(STATE_SETTINGS);
							pushState(STATE_ANIM);
							break;
						case 3:
							startAnim(null, -1);
							setText("^游戏操作说明\n移动：\n~方向键或2,4,6,8键控制正向移动，1,3,7,9键控制斜向移动。" + "\n^快速跑动：\n~双击移动按键并且持续按住。" + "\n^普通攻击：\n~5号键。" + "\n^蓄力攻击：\n~按住5号键并持续一段时间。下次攻击将呈现蓄力攻击。" + "\n^普通跳跃：\n~0号键。" + "\n^普通防御：\n~*号键。" + "\n更多操作技能将在游戏进行中给予提示。");
							pushState(STATE_HELP);
							pushState(STATE_ANIM);
							break;
						case 4:
							startAnim(null, -1);
							setText("^关于游戏：\n~示例软件有限公司\n中国地区独家发行\n^客服电话：\n~000-00000000\n^客服邮箱：support@publisher.example\n^版权说明：~(c)2007\n示例工作室\n版权所有\n^游戏网站：\n~www.games.example");
							pushState(STATE_ABOUT);
							pushState(STATE_ANIM);
							break;
						case 5:
							// Quitting to the main menu opens the ring on its last entry (index 6,
							// exit).
							startAnim(mainMenuKeys, 6);
							gotoState(STATE_MENU);
							pushState(STATE_ANIM);
							break;
					}
				}
				else
				{
					startSlide(frameKey);
				}
				updateMenuAnim();
				break;

			// ---- 帮助/关于页分页显示文本，OK 翻页，BACK 返回 ----
			case STATE_HELP:		// 14
			case STATE_ABOUT:		// 15
				if (frameKey == backKey[2])
				{
					setText(null);
					// Remembers help or about before popping, because the return cursor differs:
					// help sits at 4 in the main menu and 3 in the pause menu, about at 5 and 4.
					int returnId = state == STATE_HELP ? 1 : 0;
					popState();
					if (state == STATE_MENU)
						setFrames(mainMenuKeys, returnId != 0 ? 4 : 5);
					else
						setFrames(stageOrder, returnId != 0 ? 3 : 4);
				}
				else
				if (frameKey != okKey[2] || textEnded)
				{
					drawDashedFrame(10, 10, SCREEN_WIDTH, SCREEN_HEIGHT, 0x6A3700);
					// layoutText stops one character past textEnd, and the result is stored back.
					// Each frame therefore reveals one more character, giving a typewriter effect.
					textEnd = layoutText(10, 10, SCREEN_WIDTH, SCREEN_HEIGHT);
					if (textEnded)
						drawStateIcon(backKey);
					else
					if (textOverflow || (frameCounter & 0xF) < 8)
						drawStateIcon(okKey);
				}
				else
				{
					// If the page is full, the next page starts where the last one stopped.
					// Otherwise textEnd jumps to 0x10000, so the rest of the current page appears
					// at once.
					if (textOverflow)
					{
						textOverflow = false;
						textPos = textEnd;
					}
					else
					{
						textEnd = 0x10000;
					}
				}
				break;

			// ---- 读档——无存档时显示提示，有存档则直接读取 ----
			case STATE_LOAD:		// 16
				drawBackground(0);
				if (!saveExists)
				{
					drawCenteredImage(0);
					drawStateIcon(backKey);
					if (frameKey == backKey[2])
					{
						gotoState(STATE_MENU);
						setFrames(mainMenuKeys, 1);
					}
				}
				else
				{
					// On success loadSave has already pushed GAME and SPAWN, so nothing else is
					// needed here; on failure the menu opens with the cursor on the load entry.
					if (!loadSave())
					{
						gotoState(STATE_MENU);
						setFrames(mainMenuKeys, 1);
					}
				}
				break;

			case STATE_SAVE:	//17
				drawCurrentWorld();
				boolean canSave = true;
				// An existing save must be confirmed with OK before it is overwritten; the back
				// key returns to the pause ring with the cursor on the save entry.
				if (saveExists)
				{
					canSave = false;
					drawCenteredImage(2);
					drawStateIcon(okKey);
					drawStateIcon(backKey);
					if (frameKey == backKey[2])
					{
						gotoState(STATE_PAUSE);
						setFrames(stageOrder, 1);
					}
					else
					if (frameKey == okKey[2])
						canSave = true;
				}
				// The save is attempted in the same frame as the confirmation, and STATE_SAVED
				// shows the result on top.
				if (canSave)
				{
					if (saveGame())
						pushState(STATE_SAVED);
					else
					{
						gotoState(STATE_PAUSE);
						setFrames(stageOrder, 1);
					}
				}
				break;

			// ---- 属性面板 ----
			case STATE_STATS:	// 23
				if (frameKey == okKey[2])
				{
					// OK commits what was chosen in the panel. Every other frame passes frameKey
					// to drawStatsPanel so it can move its selection.
					world.applyStats();
					popState();
				}
				else
				{
					world.drawScene(g);
					world.drawStatsPanel(screenGraphics, frameKey);
				}
				break;

			case STATE_SAVED:	// 18
				drawCurrentWorld();
				drawCenteredImage(3);
				drawStateIcon(okKey);
				if (frameKey == okKey[2])
				{
					// Unwinds SAVED and SAVE together, leaving the pause ring on its first entry.
					gotoState(STATE_PAUSE);
					setFrames(stageOrder, 0);
				}
				break;

			// ---- 新游戏——重置世界并进入关卡0 ----
			case STATE_NEW_GAME: // 19
				resetLevel();
				loadLevel(0, false, false);
				pushState(STATE_GAME);
				break;

			// ---- 区域结束：前两个区域进入下一关，最后显示结局文本 ----
			case STATE_AREA_END:	// 20
				if (area == 0)
				{
					// Finishing area 0 sets flag 31 and starts level 4, the first level that
					// setArea puts in area 1. Finishing area 1 likewise sets flag 30 and starts
					// level 9, the first of area 2.
					world.setFlag(31, true);
					world.syncStats();
					loadLevel(4, false, true);
					gotoState(STATE_GAME);
				}
				else
				if (area == 1)
				{
					world.setFlag(30, true);
					world.syncStats();
					loadLevel(9, false, true);
					gotoState(STATE_GAME);
				}
				else
				{
					// After the last area the ending text is pushed. Its OK handling returns to
					// the main menu once every page has been shown.
					setText("随着三个种族的灭亡，“科特”成为了人类的“守护者”和“拖姆那斯之地”的城主，人类也重获自由，足迹也从“拖姆那斯之地”的四周不断蔓延，成为地球最大的种族。人类也和其他小的种族和谐共存，从此进入了和平年代。");
					pushState(STATE_ENDING);
				}
				break;

			// ---- 结局文本分页显示，全部显示完→返回主菜单 ----
			case STATE_ENDING:	// 21
				if (frameKey == okKey[2])
				{
					// Uses the same three-step OK handling as help and about: leave when the text
					// has ended, turn the page when it is full, or else finish the page at once.
					if (textEnded)
					{
						setText(null);
						setFrames(mainMenuKeys, 0);
						gotoState(STATE_MENU);
					}
					else
					if (textOverflow)
					{
						textOverflow = false;
						textPos = textEnd;
					}
					else
					{
						textEnd = 0x10000;
					}
				}
				else
				{
					drawDashedFrame(10, 10, SCREEN_WIDTH, SCREEN_HEIGHT, 0x6A3700);
					textEnd = layoutText(10, 10, SCREEN_WIDTH, SCREEN_HEIGHT);
					if (textOverflow || (frameCounter & 0xF) < 8)
						drawStateIcon(okKey);
				}
				break;

			// ---- 无输入地更新主角并绘制场景 ----
			case STATE_LEVEL_UP:	//22
				// Byte.MIN_VALUE is the same no-key value that mapKeyCode returns for unmapped
				// codes, so the hero updates as if nothing were pressed.
				world.getSprite(0).update(Byte.MIN_VALUE, Byte.MIN_VALUE);
				world.updateVisibleList();
				world.drawScene(g);
				break;
		}
		// 每帧结束：清除本帧按键；若键已抬起则清除按住的键
		frameKey = pendingKey = Byte.MIN_VALUE;
		if (keyUpPending)
		{
			heldKey = Byte.MIN_VALUE;
			keyUpPending = false;
		}
	}
	protected final synchronized void keyPressed(int keyCode)
	{
		// The press is stored both as held (continuous) and pending (one-shot). A later press that
		// comes before the next frame replaces the earlier one.
		heldKey = mapKeyCode(keyCode);
		pendingKey = heldKey;
	}
	protected final synchronized void keyReleased(int keyCode)
	{
		byte key;
		// Releases of unmapped keys are ignored. Any mapped release counts, even if it is not the
		// key currently held.
		if ((key = mapKeyCode(keyCode)) != Byte.MIN_VALUE)
		{
			// If the press has not yet been consumed, heldKey is cleared now while pendingKey
			// still delivers the tap. keyUpPending then clears heldKey again at the end of the
			// frame.
			if (pendingKey == Byte.MIN_VALUE)
				heldKey = Byte.MIN_VALUE;
			keyUpPending = true;
		}
	}

	// 从流中逐字节读取连续存放的 PNG，遇到 IEND 块结尾即切出一张图片
	public final void readImages(InputStream in, Image[] images, int bufSize) throws IOException
	{
		byte buf[] = new byte[bufSize];
		short len = 0;
		short idx = 0;
		while (idx < images.length)
		{
			buf[len] = (byte) in.read();
			// Bytes pile up in buf until its tail matches alternate bytes of a PNG's fixed
			// eight-byte IEND trailer; that prefix then becomes one image and the buffer restarts.
			// bufSize must be larger than the biggest PNG in the stream.
			if (len >= 7 && buf[len - 7] == 'I' && buf[len - 5] == 'N' && buf[len - 3] == -82 && buf[len - 1] == 96)
			{
				images[idx] = Image.createImage(buf, 0, len + 1);
				idx++;
				len = 0;
			}
			else
			{
				len++;
			}
		}
	}

	// 检测游戏是否有存档，同时更新 saveExists 标志
	public final void checkSaveExists()
	{
		RecordStore rs;
		try
		{
			// Opening without the create flag throws when the store is absent, and that exception
			// is the only way a missing save is detected.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			saveExists = true;
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			saveExists = false;
		}
	}

	private final void loadAlphaImage() throws IOException
	{
		Image.createImage("/alpha.png");
	}
	public static int cjkCharWidth;
	public static int lineHeight;
	private static final int SAVE_SLOT = 1;
	private static final String RECORD_STORE_NAME = "iso_he_man";
	public static int digitWidth;
	// 工具方法：调试打印
	public final void logDebug(int tag, int code, String msg)
	{
		// Only tag 0 is printed; every call in this class passes 254 or 360, so they print
		// nothing.
		if (tag == 0)
		{
			System.out.println("dp: " + tag + "|" + code + "|" + msg);
		}
	}
	// 工具方法：用数字图片绘制数字（右对齐时起点向左偏移）
	public final void drawNumber(int x, int y, int number, int align)
	{
		// Digits are images uiImages[5..14], each 5 px wide. For 305 the loop stores 5, 0, 3 in
		// digitBuf, then draws 3, 0, 5 from left to right; with RIGHT alignment x first moves left
		// 15 px.
		if (number == 0)
		{
			if (align == Graphics.RIGHT)
				x -= 5;
			screenGraphics.drawImage(uiImages[5], x, y, 0);
		}
		else
		{
			int digits = 0;
			while (number != 0)
			{
				digitBuf[digits] = (byte) (number % 10);
				number /= 10;
				digits++;
				if (align == Graphics.RIGHT)
					x -= 5;
			}
			for (digits--; digits >= 0; digits--)
			{
				screenGraphics.drawImage(uiImages[5 + digitBuf[digits]], x, y, 0);
				x += 5;
			}
		}
	}
	public final void gotoState(int target)
	{
		// The target must already be on the stack below the current state, because this only pops.
		while (state != target)
			popState();
		// The world is hidden whenever the main menu is reached this way.
		if (state == STATE_MENU)
			world.setVisible(false);
	}

	// 用指定颜色填充矩形区域
	public static final void fillRectColor(int x, int y, int w, int h, int color)
	{
		int old = screenGraphics.getColor();
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, w, h);
		screenGraphics.setColor(old);
	}
	public static final void fillScreen(int color)
	{
		fillRectColor(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, color);
	}
	// 绘制带边框的窗口（color 为 -1 时不填充底色）
	public static final void drawDashedFrame(int x1, int y1, int x2, int y2, int color)
	{
		// Everything shifts up and left by one 10 px border tile, so the tiles surround the given
		// rectangle rather than covering its top-left edge.
		x1 -= 10;
		y1 -= 10;
		x2 -= 10;
		y2 -= 10;
		// 0xFFFFFFFF is -1 as an int, so passing -1 draws the border without a fill.
		if (color != 0xFFFFFFFF)
			fillRectColor(x1, y1, x2 - x1, y2 - y1, color);
		for (int x = x1; x < x2; x += 10)
		{
			// Tiles 0..3 come from files; 4..7 are their mirrored copies made in loadBorderImages,
			// used for the right, bottom and right-hand corner tiles.
			drawEffect(3, x, y1);
			drawEffect(7, x, y2);
		}
		for (int y = y1; y < y2; y += 10)
		{
			drawEffect(2, x1, y);
			drawEffect(6, x2, y);
		}
		drawEffect(0, x1, y1);
		drawEffect(4, x2, y1);
		drawEffect(1, x1, y2);
		drawEffect(5, x2, y2);
	}
	public final void drawCenteredImage(int imageIndex)
	{
		// navIndexes translates a prompt id into an index in menuImages; for example id 0, the
		// no-save prompt, draws menuImages[2].
		int w = menuImages[navIndexes[imageIndex]].getWidth();
		int h = menuImages[navIndexes[imageIndex]].getHeight();
		int x = (SCREEN_WIDTH - w) >> 1;
		int y = (SCREEN_HEIGHT - h) >> 1;
		drawDashedFrame(x, y, x + w + 10, y + h + 10, 0x6A3700);
		screenGraphics.drawImage(menuImages[navIndexes[imageIndex]], x, y, 0);
	}
	public final void drawStateIcon(byte[] keyInfo)
	{
		tmpX = 0;
		tmpY = 304;
		// keyInfo[1] == 1 puts the icon at the bottom-left corner (x 0), and 0 puts it at the
		// bottom-right (x 224); y 304 is the bottom 16 px of the 320 px screen.
		if (keyInfo[1] == 0)
			tmpX = 224;
		screenGraphics.setClip(tmpX, tmpY, 16, 16);
		// bgImage is a vertical strip of 16 px icons. The clip plus the offset of row times 16
		// shows only row keyInfo[0].
		screenGraphics.drawImage(bgImage, tmpX, tmpY - keyInfo[0] * 16, 0);
		screenGraphics.setClip(0, 0, 240, 320);
	}

	// ---- 内部数据 ----
	public static int frameCounter;       // 全局帧计数器（每帧+1）
	private byte heldKey;                // 当前按住的键（由 keyPressed/keyReleased 设置）
	private byte frameKey;               // 本帧处理的键（由 pendingKey 复制而来）
	private byte pendingKey;             // keyPressed 时暂存的键，帧结束时清空
	private boolean keyUpPending;        // keyReleased 触发标志，帧结束时清除 heldKey
	// 状态栈：pushState 保存 state，popState 恢复，最多 16 层
	private byte navStack[] = new byte[16];
	public byte state;                   // 当前状态（switch 分支值）
	 final Font smallFont;        // 小号字体
	  final Font largeFont;        // 大号字体（菜单选中项）
	// ========== 按键提示 ==========
	// 格式为 {图标行, 显示位置(1=左下角,0=右下角), 对应的键值}
	public static final byte[] okKey = {0, 1, (byte) 0x81};   // OK键
	public static final byte[] confirmKey = {1, 0, (byte) 0x82};
	public static final byte[] backKey = {2, 0, (byte) 0x82};
	public static final byte[] fireKey = {3, 1, (byte) 0x81};
	public static final byte[] menuKey = {4, 0, (byte) 0x82};   // 菜单键
	public static final byte[] navIndexes = {2, 3, 1, 0};   // 对话框图片索引
	// ========== 菜单图标的环形位置 ==========
	private int ringX[] = {64, 55, 48, 32, 16, 9, -16, 9, 16, 32, 48, 55};
	private int ringY[] = {0, 16, 28, 32, 28, 16, 0, -16, -28, -32, -28, -16};
	// ========== 菜单滑入时的图标偏移 ==========
	private int xOffsetsB[] = {32, 32, 32, 32, 32};
	private int yOffsetsB[] = {0, 8, 16, 24, 32};
	private int xOffsetsA[] = {32, 32, 32, 32, 32};
	private int yOffsetsA[] = {0, -8, -16, -24, -32};
	private int xOffsetsC[] = {0, 16, 32, 48, 64};
	private int yOffsetsC[] = {0, 0, 0, 0, 0};
	/**
	 * The slide runs over indices 0..4; startAnim starts at 5, so the first slide-out step draws
	 * index 4.
	 */
	private byte slotCount = (byte) yOffsetsB.length;   // 各偏移数组的长度
	// ---- 各菜单的图标索引表 ----
	private byte mainMenuKeys[] = {3, 2, 10, 13, 11, 12, 9};             // 主菜单
	private byte submenuKeys[] = {7, 8, 4, 6, 5};          // 设置子菜单
	private byte stageOrder[] = {1, 0, 13, 11, 12, 9};        // 暂停菜单
	private byte pendingAnim[];               // 动画完成后使用的菜单
	private int pendingIndex;                       // 动画完成后的光标位置（<0 时保持不变）
	private byte forms[];                        // 当前菜单图标索引表
	private byte animStep;                            // 菜单旋转动画步进（0=静止）

	// ---- 文本排版（用于帮助/关于页） ----
	private char textChars[];                 // 待显示文本字符数组
	/**
	 * Grows by one each frame through the typewriter loop. 0x10000 means lay out the whole page.
	 */
	private int textEnd;                     // 本页排版到的字符位置
	private int textPos;                     // 当前页起始位置
	private boolean textEnded;               // 文本已全部显示完毕
	private boolean textOverflow;            // 一页排不下，还需翻页
	private boolean slideBack;             // true=菜单正在滑出
	private boolean loading;               // 加载期间true=只绘加载动画，不渲染游戏画面
	// ---- 存档 ----
	private boolean saveExists;                                // 存档是否存在
	private boolean blinkEnabled;                               // 菜单键提示是否闪烁
	private boolean running;               // 主循环运行标志
	// ---- 游戏核心资源 ----
	SpriteManager world;              // 游戏场景管理器
	TileMap map;                    // 地图
	public Image bgImage;                  // 按键提示图标条
	private static Graphics screenGraphics;      // 全局可用的Graphics引用
	// ---- 资源与音效 ----
	private Image logoImage;                   // Logo图
	private Image loadingImage;                      // 加载动画背景
	private static Image[] effectImages;                  // 窗口边框图片
	private Image stateImage;                    // 当前状态的全屏大图
	private Image[] iconImages;                  // 菜单项图标
	private Image[] menuImages;                    // 对话框图片
	public Image[] uiImages;                    // UI（HUD/数字）
	private SoundPlayer effects;             // 音效播放器
	// ---- 存档数据 ----
	private byte spawnLevel;                           // 存档对应的关卡
	private int spawnX;                              // 存档中的主角坐标X
	private int spawnY;                              // 存档中的主角坐标Y
	private byte spawnDir;                                 // 存档中的朝向
	private byte soundFlag;          // 音效开关状态(0=关,1=开)
	private byte cursorIndex;       // 当前选中的菜单项索引
	private byte slideIndex;    // 当前滑入动画进度
	private byte selectedItem;                           // 设置子菜单中选定的选项
	private int level;                            // 当前关卡
	private int area;                             // 当前关卡所属区域（0~2）
	// ---- 加载进度 ----
	private int loadProgress;                             // 加载进度百分比（0~100）
	private boolean forward;                       // 菜单旋转方向
	private int tmpX;                             // 复用临时变量（X）
	private int tmpY;                             // 复用临时变量（Y）

	private String splashText = "";
	/** 创建游戏 Canvas 实例，初始化资源并启动主循环 */
	public IsoHemanCanvas()
	{
		// The Graphics object is stored statically, so the static drawing helpers need this
		// constructor to have run first.
		super(false);
		byte[] menuOrder = {2, 3, 1, 0, 4};
		setFullScreenMode(true);
		screenGraphics = getGraphics();
		state = STATE_SOUND_PROMPT;
		loadBgImage();
		running = true;
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_LARGE);
		lineHeight = smallFont.getHeight() + 2;
		cjkCharWidth = smallFont.charWidth('思');
		digitWidth = smallFont.charWidth('9');
		effects = new SoundPlayer();
    effects.loadSound((byte) 0);
    effects.loadSound((byte) 4);
    effects.loadSound((byte) 5);
		// Default option 3 makes getDifficulty return 0.
		selectedItem = 3;
		random = new Random();
		// The loop starts at once in STATE_SOUND_PROMPT, which needs only bgImage and the fonts
		// set above.
		new Thread(this).start();

	}
	
	final DataInputStream openStream(String path)
	{
	    return new DataInputStream(getClass().getResourceAsStream(path));
	}

	private byte wrapIndex(byte index)
	{
		// Folds by a single length only, which covers the callers here: cursor plus or minus 1 or
		// 2 on a menu of five or more icons.
		if (index >= forms.length)
			index -= forms.length;
		else
		if (index < 0)
			index += forms.length;
		return index;
	}
	/** 菜单动画：滑入/滑出和旋转选择；滑出结束时返回 true */
	private boolean updateMenuAnim()
	{
		drawCurrentWorld();	// 每帧先绘制底层画面
		// ---- 滑入/滑出阶段 ----
		boolean isMoving = false;
		// Slide-in after setFrames: slideIndex goes 1, 2, 3, 4 over four frames, then the ring
		// phase takes over.
		if (!slideBack && slideIndex < slotCount - 1)
		{
			slideIndex++;// 滑入
			isMoving = true;
		}
		else
		if (slideBack && slideIndex >= 0)
		{
			// Slide-out: from 5 the frames draw 4, 3, 2, 1, 0, and the next call returns true. The
			// rest of updateMenuAnim is skipped, so no ring is drawn that frame.
			if (slideIndex == 0)
			{
				slideBack = false;// 滑出结束
				return true;
			}
			slideIndex--;// 滑出
			isMoving = true;
		}
		// 滑入/滑出期间只绘制当前项和前后两项
		if (isMoving)
		{
			byte idx = wrapIndex((byte)(cursorIndex + 1));
			screenGraphics.drawImage(iconImages[forms[idx]], -32 + xOffsetsA[slideIndex], 160 + yOffsetsA[slideIndex], 0);
			idx = wrapIndex((byte)(cursorIndex - 1));
			screenGraphics.drawImage(iconImages[forms[idx]], -32 + xOffsetsB[slideIndex], 160 + yOffsetsB[slideIndex], 0);
			screenGraphics.drawImage(iconImages[forms[cursorIndex]], -32 + xOffsetsC[slideIndex], 160 + yOffsetsC[slideIndex], 0);
			return false;
		}
		// ---- 旋转选择阶段 ----
		if (animStep > 0)
		{
			// startSlide sets animStep to 1. Over the next frames it becomes 2, 3, then 4, which
			// resets it to 0 and moves the cursor one entry.
			animStep++;
			if (animStep > 3)
			{
				animStep = 0;
				cursorIndex += forward ? 1 : -1;
				cursorIndex = wrapIndex(cursorIndex);   // 循环
			}
		}
		else
		{
			drawStateIcon(okKey);
		}
		// With animStep 2 or 3 the drawn ring slots start at 1 or 2 instead of 0, so every icon
		// moves along the loop one point per frame before settling.
		int endIndex = animStep - 1;
		int cursorOffset = 0;
		int visY = ringY[0];
		drawDashedFrame(-32 + ringX[0], 160 + visY, -32 + ringX[0] + 48 + 10 + 0, 160 + visY + 12 + 10, 0x6A3700);
		int yi = endIndex >= 0 ? endIndex : 0;
		while (yi < ringX.length)
		{
			visY = 0;
			int kind = yi / 3;
			// When moving backward the slot order is mirrored (slot yi becomes 12 - yi), so icons
			// travel the loop the other way.
			int pos = forward || yi == 0 ? yi : ringX.length - yi;
			screenGraphics.setFont(smallFont);
			switch (kind)  // 按环上位置确定显示哪个菜单项
			{
				case 0:
					kind = cursorIndex;  // 当前选中项
					if (animStep == 0)
					{
						screenGraphics.setFont(largeFont);
						visY = frameCounter & 1;
						// Marks the active choice: the sound position equal to soundFlag, or the
						// option equal to selectedItem, using the top cell of bgImage.
						if (state == STATE_SETTINGS
								&& (cursorIndex < 2 && cursorIndex == soundFlag || cursorIndex >= 2 && cursorIndex == selectedItem))
						{
							// 在已选中的设置项旁绘制标记
							int tmpX = -32 + ringX[0] + 48;
							int tmpY = 160 + ringY[0] + ((lineHeight - 16) >> 1);
							screenGraphics.setClip(tmpX, tmpY, 16, 16);
							screenGraphics.drawImage(bgImage, tmpX, tmpY, 0);
							screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						}
					}
					break;
				case 1:
					// Slots 3 and 9 hold the two neighbours and slot 6 the entry two away, so the
					// icons sit on the loop in menu order.
					kind = cursorIndex + (forward ? -1 : 1);
					break;
				case 2:
					kind = cursorIndex + (forward ? 2 : -2);
					break;
				case 3:
					kind = cursorIndex + (forward ? 1 : -1);
					break;
			}
			byte idx = wrapIndex((byte)kind);
			
			screenGraphics.drawImage(iconImages[forms[idx]], -32 + ringX[pos], visY + 160 + ringY[pos], 0);
			yi += 3;  // 每隔3个位置绘一个图标
		}
		return false;
	}
	
	/** 单行文字绘制 */
	public final static void drawText(String text, int x, int y, int anchor, int color)
	{
		int tmpColor = screenGraphics.getColor();
		screenGraphics.setColor(color);
		// Only RIGHT and HCENTER are adjusted; any other anchor is treated as left and top.
		if (anchor == Graphics.RIGHT)
			x -= screenGraphics.getFont().stringWidth(text);// 右对齐：x 减去文字宽度
		else
		if (anchor == Graphics.HCENTER)
			x -= screenGraphics.getFont().stringWidth(text) >> 1;// 居中：x 减去文字宽度的一半
		screenGraphics.drawString(text, x, y, 0);
		screenGraphics.setColor(tmpColor);
		return;
	}

	/**
	 * 从 textPos 起逐字排版到 textEnd，返回排到的位置。
	 * '^'、'&'、'~' 切换颜色，'\r' 强制分页。
	 */
	public final int layoutText(int left, int top, int right, int bottom)
	{
		int x = left;
		int y = top;
		int pos;
		// Starts at textPos and stops after textEnd. The return value is the next unconsumed
		// position, which paint keeps as textEnd or as the next page's textPos.
		for (pos = this.textPos; pos <= textEnd; pos++)
		{
			if (pos >= textChars.length)
			{
				textEnded = true;
				return pos;
			}
			char ch = textChars[pos];
			// A line wraps when a full CJK cell would not fit before right, even if a narrower
			// character would.
			if (x + cjkCharWidth > right || ch == '\n')
			{
				x = left;
				// The page ends when the next line would pass bottom. textOverflow then makes OK
				// move to a new page rather than finish this one.
				if ((y += lineHeight) + lineHeight > bottom)
				{
					textOverflow = true;
					if (ch == '\n')
					{
						// Newlines at a page break are skipped so the next page does not begin
						// with blank lines.
						for (; pos < textChars.length && textChars[pos] == '\n'; pos++) {}
					}
					return pos;
				}
			}
			if (ch != '\n')
			{
				// '\r' ends the page at once, and the character after it starts the next page.
				if (ch == '\r')
				{
					textOverflow = true;
					pos++;
					if (pos >= textChars.length)
					{
						textEnded = true;
					}
					return pos;
				}
				if (ch == '^')
				{
					// The markers '^', '&' and '~' are not drawn. Each sets the colour for the
					// text that follows: gold, red and white.
					screenGraphics.setColor(0xFFCC33);
				}
				else
				if (ch == '&')
				{
					screenGraphics.setColor(0xFF0000);
				}
				else
				if (ch == '~')
				{
					screenGraphics.setColor(0xFFFFFF);
				}
				else
				{
					screenGraphics.drawChar(ch, x, y, 0);
					// Characters up to U+00FF, except space, use their own font width. Space and
					// everything above, such as CJK, take the fixed cjkCharWidth.
					x += ch <= '\u00ff' && ch != ' ' ? screenGraphics.getFont().charWidth(ch) : cjkCharWidth;
				}
			}
		}
		return pos;
	}
	
	public static final void drawEffect(int index, int x, int y)
	{
		screenGraphics.drawImage(effectImages[index], x, y, 0);
	}
    private Random random;             // 随机数生成器
    private byte[] digitBuf = new byte[8];   // 数字各位的缓存
    
    private void loadResources()
	{
		try
		{
      // The steps add 10+20+20+20+20+10, so the bar reaches exactly 100 when loading is done.
      setLoadProgress(0);
      
      advanceLoading(10);

      // TileMap must exist before SpriteManager, which receives it.
      map = new TileMap(this);
      DataInputStream in  = openStream("/i");
    	map.readRegions(in);
    	in.close();
    	
    	advanceLoading(20);

      world = new SpriteManager(this, map);
      
      in  = openStream("/menu");
			loadIconImages(in);
			in.close();

      advanceLoading(20);
      
      in  = openStream("/hint");
      loadMenuImages(in);
			in.close();

      advanceLoading(20);
      
      in  = openStream("/ui");
      loadUiImages(in);
			in.close();

      advanceLoading(20);
      
      loadBorderImages();
			advanceLoading(10);
			
      loadAlphaImage();
      // Refreshes saveExists so the main menu can open on the load entry.
      checkSaveExists();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    private void loadStateImage()
	{
		try
		{
			// The image file is named after the current state number. If it cannot be read, the
			// previous stateImage stays on screen.
			stateImage = Image.createImage("/" + state + ".png");
			if (logoImage == null)
			{
				// The logo and loading pictures load only once, on the first call.
				logoImage = Image.createImage("/a5jks.png");
				loadingImage = Image.createImage("/loading.png");
			}
		}
		catch (IOException e)
		{
		}
	}
	// ========== 键码→动作字节映射 ==========
	private byte mapKeyCode(int keyCode)
	{
		// Several platform codes map to one action byte. Negative codes are the usual MIDP soft
		// and direction keys, and 48..57 are the digit keys '0'..'9'.
		switch (keyCode)
		{
			case -11:
			case -7:
			case 22:
				return (byte) 0x82;   // 右软键
			case -6:
			case 21:
				return (byte) 0x81;   // 左软键
			case -5:
			case 23:
			case 53:
				return 15;            // 确认/5号键
			case -4:
			case 5:
			case 54:
				return 7;             // 向右/6号键
			case -3:
			case 2:
			case 52:
				return -7;            // 向左/4号键
			case -2:
			case 6:
			case 56:
				return 9;             // 向下/8号键
			case -1:
			case 1:
			case 50:
				return 5;             // 向上/2号键
			case 35:
				return 13;            // #键
			case 42:
				return 55;            // *键
			case 48:
				return 30;            // 0号键
			case 49:
				return -6;            // 1号键
			case 51:
				return 6;             // 3号键
			case 55:
				return -8;            // 7号键
			case 57:
				return 8;             // 9号键
		}
		return Byte.MIN_VALUE;
	}
	
	public final void loadBgImage()
	{
		try
		{
			bgImage = Image.createImage("/an.png");
		}
		catch (IOException e)
		{
		}
	}
	// 读取窗口边框的 4 张图片（10x10像素），并生成镜像版本
	public final void loadBorderImages() throws IOException
	{
		effectImages = new Image[8];
		for (byte i = 0; i < 4; i++)
		{
			effectImages[i] = Image.createImage("/dhk-" + (i + 1) + ".png");
			// Tile 3 gets a mirror plus 180° rotation, which flips it vertically; the other three
			// are mirrored left to right.
			effectImages[4 + i] = Image.createImage(effectImages[i], 0, 0, 10, 10, i == 3 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR);
		}
	}
	//读档
	private boolean loadSave()
	{
		boolean result = true;
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
    DataInputStream dis = null;
		try
		{
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			// Record layout: level byte, x int, y int, direction byte, then the world's stats and
			// flags, in the same order saveGame writes them.
			byte[] data = rs.getRecord(SAVE_SLOT);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			spawnLevel = dis.readByte();
			spawnX = dis.readInt();
			spawnY = dis.readInt();
			spawnDir = dis.readByte();
			world.readStats(dis);
			world.readFlags(dis);
			dis.close();dis = null;
			bais.close();bais = null;
			rs.closeRecordStore();
			// GAME goes under SPAWN, so the next frame loads the level and then pops straight into
			// play.
			pushState(STATE_GAME);
			pushState(STATE_SPAWN);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Errors are reported by returning false; the store is still closed when it was
			// opened.
			if (rs != null)
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e1)
				{
					System.out.println(e1.getMessage());
				}
			result = false;
		}
		return result;
	}
	// 主循环：每帧绘制后等待至少 TIMER_INTERVAL 毫秒
	public void run()
	{
		while (running)
		{
			// frameCounter goes up before paint, so every state sees a new value on each frame.
			frameCounter++;
			long start = System.currentTimeMillis();
			paint(screenGraphics);
			flushGraphics();
			// Busy-yields until 80 ms have passed since the frame started. A frame slower than
			// that starts the next one right away.
			while (System.currentTimeMillis() - start < TIMER_INTERVAL)
				Thread.yield();
		}
		CMIDletAPP.quit();
	}
	private final boolean saveGame()
	{
		boolean result = true;
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try
		{
			// The store is only created when none exists, so the first save adds a record. In a
			// new RMS store the first record id is 1, which matches SAVE_SLOT for later setRecord
			// and getRecord calls.
			if (saveExists)
				rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			else
				rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			PlayerCharacter hero = (PlayerCharacter) world.getSprite(0);
			dos.writeByte(level);
			dos.writeInt(hero.getX());
			dos.writeInt(hero.getY());
			// normalizeDir(0) gives the facing that is stored; loadLevel applies it again through
			// setDir.
			dos.writeByte(hero.normalizeDir((byte) 0));
			world.writeStats(dos);
			world.writeFlags(dos);
			if (!saveExists)
			{
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			}
			else
			{
				rs.setRecord(SAVE_SLOT, baos.toByteArray(), 0, baos.size());
			}
			dos.close();dos = null;
			baos.close();baos = null;
			rs.closeRecordStore();rs = null;

			// Set only after the write succeeds, so a failed first save still asks no overwrite
			// question next time.
			saveExists = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (rs != null)
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ex2)
				{
					System.out.println(ex2.getMessage());
				}
			result = false;
		}
		return result;
	}
	public final void setText(String text)
	{
		if (text == null)
			textChars = null;
		else
			textChars = text.toCharArray();
		// Both positions restart at 0, so a new text opens with the typewriter at its first
		// character.
		textPos = textEnd = 0;
		textEnded = textOverflow = false;
	}
	public final void setLoadProgress(int progress)
	{
		loadProgress = progress < 100 ? progress : 100;
	}

	public final void advanceLoading(int delta)
	{
		// Draws one loading frame synchronously from the caller's thread; loading makes paint draw
		// only the progress bar, then normal frames resume.
		loading = true;
		setLoadProgress(loadProgress + delta);
		paint(screenGraphics);
		flushGraphics();
		loading = false;
	}

	private final void setFrames(final byte f[], int i)
	{
		forms = f;
		// Resetting slideIndex starts a fresh slide-in. A negative i keeps the current cursor, as
		// STATE_ANIM does when startAnim received -1.
		slideIndex = 0;
		if (i >= 0)
			cursorIndex = (byte) i;
	}

	private final void startSlide(int key)
	{
		// 9 is the down action and 5 the up action from mapKeyCode.
		if (key == 9)
		{
			animStep = 1;
			forward = true;  // 前进
			playSound((byte) 4);  // 音效：移动选择
		}
		else
		if (key == 5)
		{
			animStep = 1;
			forward = false;  // 后退
			playSound((byte) 4);  // 音效：移动选择
		}
	}

	private final void startAnim(final byte f[], final int i)
	{
		slideBack = true;// 开始滑出
		// Setting slotCount instead of its last index gives the slide-out one extra step: its
		// first frame draws index 4.
		slideIndex = slotCount;
		// 滑出结束后由 STATE_ANIM 换成 f 菜单，光标位于 i
		pendingAnim = f;
		pendingIndex = i;
	}

	public final void loadLevel(int levelIndex, boolean loadPlayer, boolean reset)
	{
		System.gc();
		try
		{
			// level and area must be set before the sprite file, tileset and ambient sound are
			// chosen, since all three depend on them.
			level = levelIndex;
      setArea(level);
			setLoadProgress(0);
			System.gc();
			advanceLoading(10);
			logDebug(360, 1, "1");
			DataInputStream in  = openStream("/" + levelIndex + ".sprite.out");
			world.loadLevel(in, reset);
    	in.close();
			map.setTileset(area);
			map.loadMap(level);
			// Adds 95 on top of 10, which setLoadProgress clamps to 100.
			advanceLoading(95);

      effects.loadSound((byte)(area+1));
			world.setSelectedIndex(0);
			world.requestCameraReset();
			logDebug(364, 1, "2");
			PlayerCharacter player = (PlayerCharacter) world.getSprite(0);
			if (loadPlayer)
			{
				// Only when restoring from a save or a setSpawn call is the hero placed at the
				// stored position and facing; otherwise the level's own start stays.
				player.moveTo(spawnX, spawnY, false);
				player.savePos();
				player.setDir(spawnDir);
			}
			// The menu-key hint flashes while the hero has unspent points.
			setBlink(player.freePoints != 0);
			world.updateCamera(true);
			world.setVisible(true);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.gc();
	}
	
	/** 返回上一状态 */
	public final void resetScreen()
	{
		popState();
	}
	public final void loadIconImages(DataInputStream in) throws IOException
	{
		// Each array size must equal the number of PNGs packed in that resource stream, or
		// readImages keeps reading past the last one.
		iconImages = new Image[14];
		readImages(in, iconImages, 576);
	}
	public final void loadMenuImages(DataInputStream in) throws IOException
	{
		menuImages = new Image[4];
		readImages(in, menuImages, 1417);
	}
	private final void loadUiImages(DataInputStream in) throws IOException
	{
		loadBgImage();
		uiImages = new Image[16];
		readImages(in, uiImages, 2449);
	}
	public final void popState()
	{
		// Decrements before reading, matching pushState, which writes and then increments.
		state = navStack[--stackTop];
	}
	public final void pushState(byte s)
	{
		navStack[stackTop] = state;      	// 保存当前状态
		stackTop++;
		state = s;							// 设置新状态
	}
	public final void setBlink(boolean isBlink)
	{
		blinkEnabled = isBlink;
	}
	private byte stackTop;   // 状态栈顶部指针
	private final void resetLevel()
	{
		world.clearFlags();
		world.clearStats();
		setBlink(false);
	}
	public final void setSpawn(byte seq, int x, int y, PlayerCharacter sprite)
	{
		// Stores a destination, then pushes STATE_SPAWN so the level loads on the next frame; the
		// pop afterwards returns to the state that was current here.
		spawnLevel = seq;
		spawnX = x;
		spawnY = y;
		spawnDir = sprite.facing;
		world.syncStats();
		pushState(STATE_SPAWN);
	}
	public final int getDifficulty()
	{
		// The last three settings positions (2, 3, 4) give -1, 0 and +1.
		return selectedItem - 3;
	}
	
	public final int nextRandom()
	{
		// Keeps the low 7 bits, giving 0..127.
		return random.nextInt() & 0x7F;
	}
	private final void drawBackground(int color)
	{
		fillScreen(color);
		if (stateImage != null)
		{
			screenGraphics.drawImage(stateImage, (SCREEN_WIDTH - stateImage.getWidth()) >> 1, (SCREEN_HEIGHT - stateImage.getHeight()) >> 1, 0);
		}
	}

	public final void setDialog(DialogBox dialog)
	{
		this.dialog = dialog;
		pushState(STATE_DIALOG);
	}

	public void playSound(byte sound) {
	    if (soundFlag == 1) {
	        // Nothing plays while sound is off. Sound 5 is not restarted while the player is
	        // already busy.
	        if (sound != 5 || !effects.isPlaying()) {
	            effects.playSound(sound);
	        }
	    }
	}

	public void drawHud() {
	    PlayerCharacter player = (PlayerCharacter) world.getSprite(0);
	    
	    // HUD: 生命条与数值
	    int health = (player.hp << 8) / player.maxHp * 56 >> 8;
	    screenGraphics.drawImage(uiImages[0], 0, 0, 0);
	    fillRectColor(18, 9, health, 2, 0xFF001C);
	    drawNumber(43, 17, player.lives, Graphics.LEFT);

	    screenGraphics.drawImage(uiImages[1], 130, 2, 0);
	    drawNumber(145, 2, player.defence, Graphics.LEFT);

	    screenGraphics.drawImage(uiImages[2], 81, 2, 0);
	    drawNumber(103, 2, player.currentAttack, Graphics.LEFT);

	    // HUD: 等级进度条
	    screenGraphics.drawImage(uiImages[4], 188, 0, 0);
	    int experience;
	    if (player.level >= PlayerCharacter.levelThresholds.length) {
	        // 最高级：满长度
	        experience = 44;
	    } else {
	        tmpX = PlayerCharacter.levelThresholds[player.level] - player.score;
	        tmpY = PlayerCharacter.levelThresholds[player.level] - PlayerCharacter.levelThresholds[player.level - 1];
	        // Shift binds looser than minus, so this is the points earned within the level,
	        // divided by the level's span, scaled to 44 px. For example, thresholds 100 and 200
	        // with score 150: (50<<8)/100*44>>8 = 22 px.
	        experience = (tmpY - tmpX << 8) / tmpY * 44 >> 8;
	    }
	    fillRectColor(194, 18, experience, 2, 0x51FF);
	    drawNumber(227, 2, player.level, Graphics.LEFT);
	}

	private void setArea(int level) {
	    // Levels 0-3 and 14 are area 0, levels 4-8 and 15 are area 1, and all others area 2; for
	    // example level 9 gives area 2.
	    if (level <= 3 || level == 14) {
	        area = 0;
	    } else if (level <= 8 || level == 15) {
	        area = 1;
	    } else {
	        area = 2;
	    }
	}

	public int getLevel() {
	    return level;
	}

	public Graphics getScreenGraphics() {
	    return screenGraphics;
	}

	/**
	 * 主画面绘制：清屏+场景
	 */
	private void drawCurrentWorld() {
	    drawBackground(0x000000);
	    world.drawScene(screenGraphics);
	}
}
