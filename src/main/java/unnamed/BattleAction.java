/*
 * Decodes battle animation steps from byte records and plays them one tick at a time. read
 * dispatches on a leading type byte to a reader. Each reader sets the type and its own fields, and
 * all but readSpread fill delay, duration and the acting unit through readHeader. The caller then
 * calls start, calls tick once per frame and calls paint to draw. tick runs the step method for
 * the type, which changes the unit and the action's reused scratch fields, then advances step.
 * Child Animation objects in elements are advanced, positioned, pruned and drawn alongside, even
 * after the action has finished.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fields are shared by all types and take type-specific meanings. offsetX is a per-tick move for
 * types 0 and 2, a split distance or float amplitude for type 6, a blink interval for type 8 and a
 * half line length for type 9.
 */
public class BattleAction {
    /**
     * Indexed by kind, so valid kinds are 0 to 12, and readNumber rejects any other. A true entry
     * (kinds 0, 1, 10, 11) gives a number that drifts and oscillates with a text label and 5 extra
     * ticks. A false entry gives a number drawn as two halves that split apart and rejoin.
     */
    public static final boolean[] floatingKinds = new boolean[]{true,
            true, false, false, false, false, false, false, false, false,
            true, true, false};
    // 上浮数字每一刻的纵向振荡系数
    public static final int[] floatOffsets = new int[]{-5, -5, -3, -1, 1, 3, 5, 5, -3,
            -2, 2, 3, -2, 2, -1, 1, 0, 0};
    /**
     * Every reader stores the same value as the byte read dispatched on. tick handles 0, 1, 2, 5
     * to 10, and paint handles 3, 4, 6 and 9, so types 3 and 4 only draw.
     */
    public int type;// 动画类型：0移向目标中部，1选择目标，2移向指针，3/4标签，5属性变化，6数值弹出，7消息，8闪烁，9扩展线条，10翻滚
    /**
     * Resolved from the header's unit id. readSpread never sets it, so it stays null for type 9.
     */
    public Pet actor;// 动画里的核心角色：行动的角色
    /**
     * Filled only by readTargets, that is for types 0, 1 and 4, and null for the others.
     */
    public Pet[] targets;// 动画里角色的目标系列
    /**
     * Bubble text for types 3 and 4. For floating numbers it holds the value as decimal text and
     * is only used to centre the anchor.
     */
    public String label;
    public int value;// 属性值或伤害值
    /**
     * For damage (kind 0), variant 0 picks the straight upward float and the centred highlight
     * icon. Any variant is passed to drawText as the style.
     */
    public int variant;// 绘制数值时使用的字体样式
    /**
     * ids, targetValues and stepValues are parallel arrays of equal length, built together by
     * readSteps.
     */
    public byte[] ids;// 属性编号
    public int[] targetValues; // 单位属性目标值
    public int[] stepValues; // 单位属性每次增加的值
    public int delay;// 动画开始延时
    /**
     * Number of ticks the step code runs. Types 0 and 2 divide by it on their first tick, so it
     * must be positive for them.
     */
    public int duration;// 动画持续时长
    /**
     * Nonzero kinds draw textFont frame kind - 1 instead of digits.
     */
    public int kind;// 数值种类，0表示伤害
    /**
     * Fixes the float amplitude at 4 and adds numberFont frame 24 behind damage digits.
     */
    public boolean highlighted;
    public boolean repeatable;
    /**
     * Advanced only by tick, and only while the action is started and not finished.
     */
    public int step = 0;// 当前刻
    /**
     * Set at the start of the tick after step reaches duration, so the last step has already run
     * when it turns true.
     */
    public boolean finished = false;// 动作完成
    public boolean started = false; // 动作开始
    public int offsetX = 0; // X位移
    /**
     * A per-tick y move for types 0 and 2, a vertical scatter and brightness value for split
     * numbers, and the tick counter between blinks for type 8.
     */
    public int offsetY = 0; // Y位移
    public int width = 0; // 宽度
    /**
     * Bubble size for types 3 and 4. For type 9, height is the clip height that reveals the icon.
     */
    public int height = 0; // 高度
    /**
     * Animation sequence saved on step 0 by types 1 and 10 and restored on their last step.
     */
    public int savedValue;
    /**
     * This is the final centre for type 0, the text position for type 6, the bubble's top-left
     * corner for types 3 and 4, and the screen centre for type 9.
     */
    public int anchorX;// 动画起始点X坐标
    public int anchorY;// 动画起始点Y坐标
    public int subtype;// 二级编号
    /**
     * Holds Animation children. updateChildren advances them and drops finished ones, and
     * paintElements draws them.
     */
    public Vector elements = new Vector();
    /**
     * The visibility type 8 leaves behind when it ends.
     */
    public boolean enabled = false;
    /**
     * For type 8 it chooses whether the blink flips iconMode or active.
     */
    public boolean alternate = false; // 是否是副血槽
    /**
     * For type 10 it adds a sideways slide and clears active at the end. For type 9 it picks icon
     * frame 12 instead of 13.
     */
    public boolean reversed = false;
    public String tag;// 消息文本

    /**
     * 动画开始
     */
    public void start() {
        // 如果动画没有开始，并且动画没有结束
        if (!this.started && !this.finished) {
            // Once finished, start does nothing, so an action runs only once. Resetting step lets
            // each step method's step 0 setup run.
            this.started = true; // 动画已开始
            this.step = 0;
        }
    }

    /**
     * 对目标中部进行移动
     */
    private void centerOnTargets() {
        // 初始化
        int sumX = 0;
        // readTargets accepts a count of 0. With no targets there is no centre to move to, so the
        // averages below take the unit's own position and it stays where it is.
        int sumY = 0;
        // 对所有目标
        for (int i = 0; i < this.targets.length; i++) {
            // 获取位置
            int[] pos = this.targets[i].getTopPoint();
            // Sums each target's top point. The integer average below truncates, for example tops
            // at x 10 and 15 give 12.
            sumX += pos[0];
            sumY += pos[1];
        }
        // 计算平均中部
        int avgX = this.targets.length == 0 ? this.actor.x : sumX / this.targets.length;
        int avgY = this.targets.length == 0 ? this.actor.y : sumY / this.targets.length;
        // 初始化位移
        this.offsetX = (avgX - this.actor.x) / this.duration;
        // The offset truncates per step, so stepPan sets the centre, kept in anchorX and anchorY,
        // on the last step: 100 px over 3 steps moves 33 three times and then lands on it.
        this.offsetY = (avgY - this.actor.y) / this.duration;
        // Kept so stepPan can snap exactly onto the centre on the last tick, whatever the
        // truncated per-tick offsets left over.
        this.anchorX = avgX;
        this.anchorY = avgY;
        // 执行移动
        this.actor.saveHome();
    }

    /**
     * 对指针中部移动
     */
    private void moveToPointer() {
        // The destination is the unit's savedX and savedY. As in centerOnTargets, the offset
        // truncates per tick, and stepPointer snaps to the exact point on the last tick.
        short targetX = this.actor.savedX;
        short targetY = this.actor.savedY;
        // 计算偏移量
        this.offsetX = (targetX - this.actor.x) / this.duration;
        this.offsetY = (targetY - this.actor.y) / this.duration;
    }

    /**
     * 移动画面到目标点
     */
    private void stepPan() {
        // 如果是第一帧
        if (this.step == 0) {
            // 对目标中部进行移动
            this.centerOnTargets();
        }
        // 移动
        this.actor.step(this.offsetX, this.offsetY);
        // 如果是最后一帧
        if (this.isLastStep()) {
            // 最后直接放到目标中部
            this.actor.step(this.anchorX - this.actor.x, this.anchorY - this.actor.y);
        }
    }

    /**
     * 移动指针
     */
    private void stepPointer() {
        // 如果是第一帧
        if (this.step == 0) {
            // 对指针中部移动
            this.moveToPointer();
        }
        // 移动
        this.actor.step(this.offsetX, this.offsetY);
        // 如果是最后一帧
        if (this.isLastStep()) {
            // 最后直接放到目标位置
            this.actor.step(this.actor.savedX - this.actor.x,
                    this.actor.savedY - this.actor.y);
        }
    }

    /**
     * 滚动动画
     */
    private void stepRoll() {
        // 如果是第一帧
        if (this.step == 0) {
            // 动画进度
            this.savedValue = this.actor.anim.getSequence();
            // 反转
            int direction = (1 + this.actor.getFacing()) % 2;
            // 设置步骤
            this.actor.anim.setSequence(direction);
            // 设置帧
            this.actor.anim.setFrame(0);
        }
        // 动画向下一帧
        this.actor.anim.nextFrame();
        // 如果超过第10刻并且反转了
        if (this.step >= 10 && this.reversed) {
            // From step 10 on, a reversed roll also slides the unit 10 px per tick, leftward when
            // getFacing() is 1.
            int dx = 10;
            // 如果方向为反
            if (this.actor.getFacing() == 1) {
                // 动画平移值反转
                dx = -10;
            }
            // 对角色位置进行平移
            this.actor.step(dx, 0);
        }
        // savedValue was taken on step 0, so the unit returns to its pre-roll sequence. active is
        // cleared only for reversed rolls.
        if (this.isLastStep()) {
            // 恢复动画
            this.actor.anim.setSequence(this.savedValue);
            // 如果动画反转了
            if (this.reversed) {
                // 恢复反转标志
                this.actor.active = false;
            }
        }
    }

    /**
     * 选中当前角色
     */
    private void stepSelect() {
        // 如果是第一帧
        if (this.step == 0) {
            // 遍历动作目标
            for (int i = 0; i < this.targets.length; i++) {
                // 标记目标
                this.targets[i].hovered = true;
            }
            // 获取场景当前的动画
            this.savedValue = this.actor.anim.getSequence();
            // 根据出动方向设置动画
            this.actor.anim.setSequence(4 + this.actor.getFacing());
            // 重置帧
            this.actor.anim.setFrame(0);
            // 如果子类型不为1并且动画精灵的帧数超过7帧
            if (this.subtype != 1
                    && this.actor.anim.getSprite().getSequenceCount() > 7) {
                // 设置动画播放补充动画
                this.actor.anim.setSequence(6 + this.actor.getFacing());
            }
        }
        // 如果是最后一帧
        if (this.isLastStep()) {
            // 回复之前动画
            this.actor.anim.setSequence(this.savedValue);
        }
    }

    /**
     * 返回当前步是否是最后一步
     */
    private boolean isLastStep() {
        // With duration 4, steps 0 to 3 run and step 3 is last. Final corrections happen on that
        // tick, after which step becomes 4 and the next tick marks the action finished.
        return this.step == this.duration - 1;
    }

    /**
     * Type 6 motion for a popped number. Step 0 fixes the anchor and the initial offsets, and
     * later steps either scatter a split number or float a label, depending on
     * floatingKinds[kind].
     */
    private void stepFloat() {
        // The unit stays hovered for the whole pop and is cleared on its last tick.
        this.actor.hovered = !this.isLastStep();
        // 如果动画时刻为第一帧
        if (this.step == 0) {
            // 横向居中，向右偏移精灵一半的长度
            this.anchorX = this.actor.getCenterX()
                    + (this.actor.getSpriteWidth() >> 1);
            // 刚好在精灵控件内，向上浮动精灵高度的一半
            this.anchorY = this.actor.getY()
                    - (this.actor.getSpriteHeight() >> 1);
            // 微调位置
            this.anchorX += 7;
            // The anchor starts 7 px right of and 14 px below the sprite's top-right corner. A
            // label, set only for kinds flagged in floatingKinds, shifts it left by half its width so
            // the text centres there.
            this.anchorY += 14;
            // 如果标签不为空
            if (this.label != null) {
                // 将标签的宽度居中
                this.anchorX -= ConnectTask.font.stringWidth(this.label) >> 1;
            }
            // 如果不是上浮数字
            if (!BattleAction.floatingKinds[this.kind]) {
                // 分散的初始距离
                this.offsetX = 30;
                this.offsetY = 0;
            }
            // 如果是上浮数字
            else {
                // 随机振幅
                this.offsetX = ConnectTask.randomInt(1, 3);
                // 高亮时固定振幅
                if (this.highlighted) {
                    // Otherwise the amplitude comes from randomInt(1, 3). stepFloat multiplies the
                    // oscillation table by it, and paintValue also shifts floating kind icons
                    // right by it.
                    this.offsetX = 4;
                }
            }
        }// 如果不是第一帧
        else {
            // 如果不是上浮数字
            if (!BattleAction.floatingKinds[this.kind]) {
                // 分散
                if (this.step < 3) {
                    // Traced from offsetX 30 and offsetY 0. Steps 1 and 2 bring offsetX to 0, so
                    // the halves meet, and steps 3 to 5 raise offsetY to 90. Steps 6 to 10 bring
                    // it back to 0, and steps 11 and 12 push offsetX to -30. From step 13 nothing
                    // changes.
                    this.offsetX -= 15;
                } else if (this.step < 6) {
                    this.offsetY += 30;
                } else if (this.step < 11) {
                    this.offsetY -= 18;
                } else if (this.step < 13) {
                    this.offsetX -= 15;
                }
            }// 如果是上浮数字
            else {
                // 如果是普通伤害值
                if (0 == this.variant && this.kind == 0) {
                    // 向上浮动
                    this.anchorY -= 4;
                }// 否则横向漂移并振荡
                else {
                    // 如果角色朝左
                    if (this.actor.getFacing() == 1) {
                        // 向左浮动
                        this.anchorX -= 2;
                    }// 如果角色朝右
                    else {
                        // 向右浮动
                        this.anchorX += 2;
                    }
                    // 振荡
                    if (this.step - 1 < BattleAction.floatOffsets.length) {
                        // floatOffsets has 18 entries, so steps 1 to 18 oscillate and later steps
                        // only drift 2 px sideways. The entries sum to 0, so after step 18 the
                        // number is back at its starting height. With amplitude 2, step 1 moves it
                        // up 10 px.
                        this.anchorY += BattleAction.floatOffsets[this.step - 1]
                                * this.offsetX;
                    }
                    if (this.step - 1 == BattleAction.floatOffsets.length - 1) {
                        System.out.println();
                    }
                }
            }
        }
    }

    /**
     * 子元素动画绘图
     */
    public void paintElements(Graphics g) {
        // 遍历动画元素
        for (int i = 0; i < this.elements.size(); i++) {
            // 子元素动画
            Animation animation = (Animation) this.elements.elementAt(i);
            // 绘图
            animation.draw(g);
        }
    }

    /**
     * 更新子元素
     */
    public void updateChildren() {
        // Finished children are collected and removed after the loop, because removing while
        // indexing would shift the next element into the current slot and skip it. Since tick
        // calls this before step increments, the step 0 check positions the children on the first
        // tick.
        Vector finishedChildren = new Vector();
        // 遍历动画元素
        for (int i = 0; i < this.elements.size(); i++) {
            // 取出子元素
            Animation animation = (Animation) this.elements.elementAt(i);
            // 更新子元素动画朝下一帧
            animation.nextFrame();
            // 如果动画结束
            if (animation.finished) {
                // 将子元素添加到结束列表
                finishedChildren.addElement(animation);
            }// 如果动画没有结束
            else {
                // 如果刚刚开始
                if (this.step == 0) {
                    // 定位子元素动画与场景中部
                    animation.setPosition(this.actor.getCenterX()
                                    + this.actor.getSpriteWidth() / 2,
                            this.actor.getY() - this.actor.getSpriteHeight()
                                    / 2);
                }
            }
        }
        // 删除结束的子元素
        for (int i = 0; i < finishedChildren.size(); i++) {
            this.elements.removeElement(finishedChildren.elementAt(i));
        }
    }

    /**
     * Type 9 growth. Steps 0 to 4 each add a fifth of half the screen width to offsetX, so a 240
     * px screen adds 24 per tick and the lines reach both edges. From step 5 the height grows 4
     * per tick, 4, 8, 12, 16, 20, stopping at 20 after step 9. After that only the width grows by
     * 4 per tick.
     */
    private void stepGrow() {
        if (this.step < 5) {
            this.offsetX += (GameView.screenWidth >> 1) / 5;
        }// 如果步骤达到了5
        else {
            if (this.height < 17) {
                this.height += 4;
            }// 高度达到上限后
            else {
                // 扩展宽度
                this.width += 4;
            }
        }
    }

    /**
     * 步骤跳动
     */
    public void tick(int frame) {
        // 如果步骤超过了动作的帧数
        if (this.step >= this.duration) {
            // 动作结束
            this.finished = true;
        }
        // 如果动作已开始
        if (this.started) {
            // 更新子元素
            this.updateChildren();
        }
        // 如果动作开始了，并且没有结束
        if (this.started && !this.finished) {
            // The finished check runs first. On the tick after the last step, children still
            // update but this switch is skipped and step no longer advances.
            switch (this.type) {
                case 0:
                    // 动画向目标移动
                    this.stepPan();
                    break;
                // stepSelect marks every target hovered on step 0 and does not clear it. It plays
                // sequence 4 + facing, or 6 + facing when subtype is not 1 and the sprite has more
                // than 7 sequences, and it restores the saved sequence on the last tick.
                case 1:
                    // 动画选择目标，进入选择状态
                    this.stepSelect();
                    break;
                case 2:
                    // 动画向指针位置移动，进入移动状态
                    this.stepPointer();
                    break;
                // Adds each attribute's per-tick share, and on the last tick adds the remainder,
                // so the total equals the target. With target 10 over 3 ticks it adds 3, 3, then 3
                // + 1. With -10 it adds -3, -3, then -3 - 1, because division truncates toward
                // zero.
                case 5:
                    // 遍历动画状态ID
                    for (int i = 0; i < this.ids.length; i++) {
                        // 动画朝状态添加属性
                        this.actor.addAttr(this.ids[i], this.stepValues[i]);
                    }
                    // 如果是最后一步
                    if (this.isLastStep()) {
                        // 对所有动画状态ID
                        for (int j = 0; j < this.ids.length; j++) {
                            // 计算剩余属性
                            int offsetAttr = this.targetValues[j]
                                    - this.stepValues[j] * this.duration;
                            // 加上剩余属性
                            this.actor.addAttr(this.ids[j], offsetAttr);
                        }
                    }
                    break;
                case 6:
                    // 数值和图标以动画形式显示
                    this.stepFloat();
                    break;
                // Subtype 0 shakes the unit 3 px left on even steps and 3 px right on odd ones, so
                // it ends where it started after an even number of ticks. The tag goes to
                // addMessage on every tick of the action, not once.
                case 7:
                    // 如果子类型为0
                    if (this.subtype == 0) {
                        // 如果是双数步
                        if (this.step % 2 == 0) {
                            // 向左移动
                            this.actor.step(-3, 0);
                        }// 如果是单数
                        else {
                            // 向右移动
                            this.actor.step(3, 0);
                        }
                    }
                    // 显示消息
                    if (this.tag != null && !this.tag.equals("")) {
                        // 加入消息文本
                        BattleController.addMessage(this.tag);
                    }
                    break;
                // Blink with offsetX starting at 5 (set by readToggle) and offsetY counting ticks.
                // Toggles land on steps 0, 5, 9, 12, 14 and 15, and then on every tick, as the gap
                // shrinks 5, 4, 3, 2, 1 and stays at 1. The hp bar is hidden on each tick until
                // the end block.
                case 8:
                    // 当帧隐藏血槽
                    this.actor.showHpBar = false;
                    // 如果计数达到当前频闪间隔
                    if (this.offsetY == this.offsetX) {
                        // 重置计数
                        this.offsetY = 0;
                        // 缩短频闪间隔
                        this.offsetX--;
                        // 如果频闪间隔小于1
                        if (this.offsetX < 1) {
                            // 最小频闪间隔
                            this.offsetX = 1;
                        }
                    }
                    // 如果计数等于0
                    if (this.offsetY == 0) {
                        // 如果标志位为真
                        if (this.alternate) {
                            // 副血槽取反
                            this.actor.iconMode = !this.actor.iconMode;
                        }// 如果标志为假
                        else {
                            // 主血槽取反
                            this.actor.active = !this.actor.active;
                        }
                    }
                    // 血槽频闪继续处理
                    this.offsetY++;
                    // 如果是最后一步或剩余不足3步
                    if (this.isLastStep() || this.duration - this.step < 3) {
                        // 如果为副血槽
                        if (this.alternate) {
                            // The last two ticks, duration - 2 and duration - 1, override whatever
                            // the blink left. The alternate bar shows icon mode when enabled and
                            // the hp bar otherwise.
                            this.actor.iconMode = this.enabled;
                            this.actor.showHpBar = !this.enabled;
                        }// 如果为主血槽
                        else {
                            // The main bar turns icon mode off and shows or hides both the unit
                            // and its hp bar according to enabled.
                            this.actor.iconMode = false;
                            this.actor.active = this.enabled;
                            this.actor.showHpBar = this.enabled;
                        }
                    }
                    break;
                case 9:
                    this.stepGrow();
                    break;
                case 10:
                    // stepRoll saves the sequence, plays sequence (1 + facing) % 2 (1 for facing
                    // 0, 0 for facing 1) and advances one frame per tick. It restores the saved
                    // sequence on the last tick.
                    this.stepRoll();
                    break;
            }
            // 刻步骤累加
            this.step += 1;
        }
    }

    /**
     * Draws two white lines of length offsetX left and right of the centre. The icon's top sits at
     * anchorY - height and the clip ends at anchorY, so only its top height pixels show as height
     * grows. paint resets the clip afterwards.
     */
    private void paintSpread(Graphics g) {
        // 色彩
        g.setColor(0xffffff);
        // 向左的线
        g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX,
                this.anchorY);
        // 向右的线
        g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX,
                this.anchorY);
        int iconFrame = 12;
        // 如果没有反转
        if (!this.reversed) {
            iconFrame = 13;
        }
        // 设置裁剪区域
        g.setClip(0, this.anchorY - this.height, GameView.screenWidth,
                this.height);
        // 显示图标
        BattleController.textFont.drawFrameWithAnchor(g, iconFrame, this.anchorX,
                this.anchorY - this.height, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Nonzero kinds draw textFont frame kind - 1. Split kinds draw the frame twice, clipped to its
     * top half (plus 1 px) at anchorX - offsetX and its bottom half at anchorX + offsetX, so the
     * halves join when offsetX is 0. Damage (kind 0) draws digits through drawText.
     */
    private void paintValue(Graphics g) {
        // 如果数字种类不为0，表示可以显示非伤害数字
        if (this.kind != 0) {
            // 字体设置字间距离
            BattleController.textFont.decoder.setBrightenMode(this.offsetX);
            // 获取字体宽高
            int w = BattleController.textFont
                    .getFrameWidth(this.kind - 1);
            int h = BattleController.textFont
                    .getFrameHeight(this.kind - 1);
            // 如果不是上浮数字，分左右两半绘制
            if (!BattleAction.floatingKinds[this.kind]) {
                // 设置左侧裁剪区
                g.setClip(this.anchorX - this.offsetX - (w >> 1), this.anchorY
                        - h, w, (h >> 1) + 1);
                // 迭代字间距
                BattleController.textFont.decoder.setBrightenMode(this.offsetY);
                // 绘制左半侧数量
                BattleController.textFont.drawFrameWithAnchor(g, this.kind - 1,
                        this.anchorX - this.offsetX, this.anchorY,
                        0, Graphics.BOTTOM | Graphics.HCENTER);
                // 设置右侧裁剪区
                g.setClip(this.anchorX + this.offsetX - (w >> 1), this.anchorY
                        - (h >> 1), w, h >> 1);
                // 迭代字间距
                BattleController.textFont.decoder.setBrightenMode(this.offsetY);
                // 绘制右半侧数量
                BattleController.textFont.drawFrameWithAnchor(g, this.kind - 1,
                        this.anchorX + this.offsetX, this.anchorY,
                        0, Graphics.BOTTOM | Graphics.HCENTER);
                // 重置裁剪区
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }// 如果是上浮数字
            else {
                // 绘制属性数量
                BattleController.textFont.drawFrameWithAnchor(g, this.kind - 1,
                        this.anchorX + this.offsetX, this.anchorY,
                        0, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }// 如果数字种类为0，表示伤害
        else {
            // 初始化颜色
            int color = 0xff0000;
            int anchor = Graphics.BOTTOM | Graphics.HCENTER;
            // 伤害数字锚点
            int y = this.anchorY;
            // 如果是普通伤害
            if (this.variant == 0) {
                // 绿色
                color = 0x00ff00;
                // 如果动作已高亮
                if (this.highlighted) {
                    // 绘制特效图标
                    BattleController.numberFont.drawFrameWithAnchor(g, 24, this.anchorX,
                            y - 7, 0, Graphics.HCENTER | Graphics.VCENTER);
                }
            }// 其他伤害
            else {
                // 如果动作已高亮
                if (this.highlighted) {
                    // 绘制特效图标
                    BattleController.numberFont.drawFrameWithAnchor(g, 24, this.anchorX,
                            y, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    // 数字上移到图标中部附近
                    y = y - (BattleController.numberFont
                            .getFrameHeight(24) >> 1) + 8;
                }
            }
            // Negative values lose their sign and nonnegative ones gain a plus: -25 shows "25", 25
            // shows "+25", 0 shows "+0".
            String text = String.valueOf(Math.abs(this.value));
            // 如果动作的数值不小于0，加上正号
            if (this.value >= 0) {
                text = "+" + text;
            }
            // 绘制实际伤害值
            BattleController.drawText(g, text, this.anchorX, y, this.variant,
                    anchor);
            // 子类型在2到8之间时绘制图标
            if (this.subtype >= 2 && this.subtype <= 8) {
                // 图标编号
                int iconId = this.subtype + 23;
                // The text is assumed to be 11 px per character. For "+25" the half width is 33 >>
                // 1 = 16, so the icon goes at anchorX + 20 for facing 1 and at anchorX - 40
                // otherwise. The icon ids are 25 to 31 for subtypes 2 to 8.
                int x = this.anchorX;
                // 如果角色朝左
                if (this.actor.getFacing() == 1) {
                    // 绘图X坐标在数字的右侧
                    x = this.anchorX + (text.length() * 11 >> 1) + 4;
                }// 如果角色朝右
                else {
                    // 绘图X坐标在数字的左侧
                    x = this.anchorX - (text.length() * 11 >> 1) - 24;
                }
                // 绘制数字旁的图标
                BattleController.numberFont.drawFrameWithAnchor(g, iconId, x, y,
                        0, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * 绘制标签
     */
    public void paintLabel(Graphics g) {
        // 绘制气泡
        RowItem.drawBubbleDefault(g, this.anchorX, this.anchorY, this.width,
                this.height, UiDrawer.colorPalette[16],
                UiDrawer.colorPalette[20],
                UiDrawer.colorPalette[21], 0);
        // 绘制文字
        g.setColor(0x000000);
        // The text is inset 4 px inside a bubble that readers size 10 px wider and 4 px taller
        // than the text.
        g.drawString(this.label, this.anchorX + 4, this.anchorY + 4,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘图
     */
    public void paint(Graphics g) {
        // 动画类型
        switch (this.type) {
            // paint does not check started or finished, so the caller decides when to draw. Types
            // other than 3, 4, 6 and 9 draw only their children.
            case 3:
                this.paintLabel(g);
                break;
            case 4:
                // 显示页签标签
                this.paintLabel(g);
                break;
            case 6:
                this.paintValue(g);
                break;
            case 9:
                this.paintSpread(g);
                break;
        }
        // 设置裁剪区域为全屏
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // The full-screen clip set just before matters here, since paintValue and paintSpread
        // leave a narrowed clip.
        this.paintElements(g);
    }

    /**
     * An unknown leading byte or an IOException gives null. Because catch matches the runtime
     * type, an IOException rethrown by readDialog or readLabel through rethrowUnchecked is caught
     * here too.
     */
    public static BattleAction read(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(byteStream);
            switch (dataInput.readByte()) {
                case 0:
                    return readPlain(dataInput);
                case 1:
                    return readRepeat(dataInput);
                case 2:
                    return readBasic(dataInput);
                case 3:
                    return readDialog(dataInput);
                case 4:
                    return readLabel(dataInput);
                case 5:
                    return readSteps(dataInput);
                case 6:
                    return readNumber(dataInput);
                case 7:
                    return readTagged(dataInput);
                case 8:
                    return readToggle(dataInput);
                case 9:
                    return readSpread(dataInput);
                case 10:
                    return readRoll(dataInput);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Layout: header, then a boolean for reversed.
     */
    public static BattleAction readRoll(DataInputStream dataInput)
            throws IOException {

        BattleAction action = new BattleAction();
        readHeader(dataInput, action, 10);
        action.reversed = dataInput.readBoolean();
        return action;
    }

    /**
     * Layout: header, skill kind byte, subtype byte, then the tag as modified UTF-8.
     */
    public static BattleAction readTagged(DataInputStream dataInput)
            throws IOException {
        BattleAction actionTagged = new BattleAction();
        readHeader(dataInput, actionTagged, 7);
        byte skillKind = dataInput.readByte();
        byte subtype = dataInput.readByte();
        actionTagged.tag = dataInput.readUTF();
        actionTagged.subtype = subtype;
        // This uses actor at once, so the unit id in the header must resolve. The child is placed
        // at the sprite's top-right corner.
        Animation animation = BattleController.createHitAnimation(
                skillKind, subtype, actionTagged.actor.getPose(),
                actionTagged.actor.getCenterX()
                        + actionTagged.actor.getSpriteWidth() / 2,
                actionTagged.actor.getY()
                        - actionTagged.actor.getSpriteHeight() / 2);
        actionTagged.elements.addElement(animation);
        return actionTagged;
    }

    /**
     * Layout: header, int value, kind byte, highlighted boolean, variant byte, then subtype byte.
     */
    public static BattleAction readNumber(DataInputStream dataInput)
            throws IOException {
        BattleAction actionNumber = new BattleAction();
        readHeader(dataInput, actionNumber, 6);
        actionNumber.value = dataInput.readInt();
        actionNumber.kind = dataInput.readByte();
        // kind indexes floatingKinds here and in stepFloat and paintValue, so it is checked before
        // use.
        if (actionNumber.kind < 0 || actionNumber.kind >= floatingKinds.length) {
            throw new IOException("kind out of range: " + actionNumber.kind);
        }
        actionNumber.highlighted = dataInput.readBoolean();
        actionNumber.variant = dataInput.readByte();
        actionNumber.subtype = dataInput.readByte();
        // Floating numbers get 5 extra ticks and a decimal label, which stepFloat uses to centre
        // the text.
        if (floatingKinds[actionNumber.kind]) {
            actionNumber.duration += 5;
            actionNumber.label = String.valueOf(actionNumber.value);
        }
        return actionNumber;
    }

    /**
     * Layout: header, a count byte, then count pairs of an id byte and an int target value.
     */
    public static BattleAction readSteps(DataInputStream dataInput)
            throws IOException {
        BattleAction actionSteps = new BattleAction();
        readHeader(dataInput, actionSteps, 5);

        // 读取属性字节数量
        byte length = dataInput.readByte();
        if (length < 0) {
            throw new IOException("negative count: " + length);
        }
        // Zero duration is refused only when there are attributes to divide, because each per-tick
        // share is target / duration. With target 10 and duration 4 the share is 2, and the last
        // tick adds the remaining 2.
        if (length > 0 && actionSteps.duration == 0) {
            throw new IOException("zero duration");
        }
        // 初始化属性ID
        actionSteps.ids = new byte[length];
        // 初始化属性目标值列表
        actionSteps.targetValues = new int[length];
        // 初始化属性增量
        actionSteps.stepValues = new int[length];
        // 遍历属性
        for (int i = 0; i < length; i++) {
            // 添加属性编号
            actionSteps.ids[i] = dataInput.readByte();
            // 读取属性目标值
            actionSteps.targetValues[i] = dataInput.readInt();
            // 计算属性每次增加的增量
            actionSteps.stepValues[i] = actionSteps.targetValues[i]
                    / actionSteps.duration;
        }
        return actionSteps;
    }

    /**
     * Layout: header, label as modified UTF-8, skill kind byte, then subtype byte. The bubble is
     * centred on screen, for example a 110 px bubble on a 240 px screen has anchorX 65. The cast
     * animation reads actor straight away.
     */
    public static BattleAction readDialog(DataInputStream dataInput) {
        try {
            BattleAction actionDialog = new BattleAction();
            readHeader(dataInput, actionDialog, 3);
            actionDialog.label = dataInput.readUTF();
            actionDialog.width = ConnectTask.font
                    .stringWidth(actionDialog.label) + 10;
            actionDialog.height = ConnectTask.lineHeight + 4;
            actionDialog.anchorX = (GameView.screenWidth - actionDialog.width) / 2;
            actionDialog.anchorY = (GameView.screenHeight - actionDialog.height) / 2;
            // After the header and label, the stream holds the skill kind byte and then the
            // subtype byte.
            byte skillKind = dataInput.readByte();
            byte subtype = dataInput.readByte();
            actionDialog.subtype = subtype;
            Animation animation = BattleController
                    .createCastAnimation(
                            skillKind,
                            subtype,
                            actionDialog.actor.getPose(),
                            actionDialog.actor.getCenterX()
                                    + actionDialog.actor.getSpriteWidth() / 2,
                            actionDialog.actor.getY()
                                    - actionDialog.actor.getSpriteHeight() / 2);
            actionDialog.elements.addElement(animation);
            return actionDialog;
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves unchanged through rethrowUnchecked, so this
            // method needs no throws clause.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Layout: header, targets, then the label as modified UTF-8. The bubble is centred like
     * readDialog's.
     */
    public static BattleAction readLabel(DataInputStream dataInput) {
        try {
            BattleAction actionLabel = new BattleAction();
            readHeader(dataInput, actionLabel, 4);
            readTargets(dataInput, actionLabel);
            actionLabel.label = dataInput.readUTF();
            actionLabel.width = ConnectTask.font
                    .stringWidth(actionLabel.label) + 10;
            actionLabel.height = ConnectTask.lineHeight + 4;
            actionLabel.anchorX = (GameView.screenWidth - actionLabel.width) / 2;
            actionLabel.anchorY = (GameView.screenHeight - actionLabel.height) / 2;
            return actionLabel;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Type 2 needs only the header, since its destination comes from the unit's saved position.
     */
    public static BattleAction readBasic(DataInputStream dataInput)
            throws IOException {
        BattleAction action = new BattleAction();
        readHeader(dataInput, action, 2);
        return action;
    }

    public static BattleAction readSpread(DataInputStream dataInput)
            throws IOException {
        BattleAction actionSpread = new BattleAction();
        // This format has no unit id: only delay, duration and reversed. actor stays null, and the
        // type 9 step and paint paths use only screen coordinates.
        actionSpread.type = 9;
        actionSpread.delay = dataInput.readShort();
        actionSpread.duration = dataInput.readShort();
        actionSpread.reversed = dataInput.readBoolean();
        actionSpread.offsetX = 0;
        actionSpread.offsetY = 0;
        // The lines and icon grow from the screen centre, and offsets start at 0 for stepGrow to
        // extend.
        actionSpread.anchorX = GameView.screenWidth >> 1;
        actionSpread.anchorY = GameView.screenHeight >> 1;
        return actionSpread;
    }

    public static BattleAction readToggle(DataInputStream dataInput)
            throws IOException {
        BattleAction toggleAction = new BattleAction();
        readHeader(dataInput, toggleAction, 8);
        toggleAction.enabled = dataInput.readBoolean();
        toggleAction.alternate = dataInput.readBoolean();
        // The starting blink interval. The type 8 branch of tick shortens it down to 1.
        toggleAction.offsetX = 5;
        return toggleAction;
    }

    /**
     * Layout: header, targets, subtype byte, then the repeatable boolean.
     */
    public static BattleAction readRepeat(DataInputStream dataInput)
            throws IOException {
        BattleAction repeatAction = new BattleAction();
        readHeader(dataInput, repeatAction, 1);
        readTargets(dataInput, repeatAction);
        repeatAction.subtype = dataInput.readByte();
        repeatAction.repeatable = dataInput.readBoolean();
        return repeatAction;
    }

    /**
     * Layout: header, then targets.
     */
    public static BattleAction readPlain(DataInputStream dataInput)
            throws IOException {
        BattleAction action = new BattleAction();
        readHeader(dataInput, action, 0);
        readTargets(dataInput, action);
        return action;
    }

    /**
     * Layout: signed short delay, signed short duration, then an int unit id resolved through
     * findUnit.
     */
    private static void readHeader(DataInputStream dataInput,
                                   BattleAction action, int type) throws IOException {
        action.type = type;
        action.delay = dataInput.readShort();
        action.duration = dataInput.readShort();
        action.actor = BattleController.findUnit(dataInput.readInt());
    }

    /**
     * A signed count byte limits targets to 127. A negative count is rejected before the array is
     * allocated, and each following int is resolved through findUnit.
     */
    private static void readTargets(DataInputStream dataInput,
                                    BattleAction action) throws IOException {
        byte count = dataInput.readByte();
        if (count < 0) {
            throw new IOException("negative count: " + count);
        }
        action.targets = new Pet[count];
        for (int i = 0; i < count; i++) {
            action.targets[i] = BattleController.findUnit(dataInput.readInt());
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable
        // propagates. T is inferred as an unchecked type at the call site, so callers need no
        // throws clause. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(...) so the compiler sees the path end.
        throw (T) thrown;
    }
}
