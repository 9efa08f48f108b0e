/*
 * Runs a three-stage pet fusion screen: the player picks a recipe from tabbed categories, then a
 * base pet and a helper pet that match the recipe's two materials, then watches the two pets meet
 * in an animation. tick and paint both branch on state: 2 is the recipe list, 0 is pet selection
 * and 1 is the animation, while pendingState holds the stage being slid to until the panels finish
 * moving. Recipes and categories stay empty until setPets runs buildCategories and refreshRecipes,
 * and choosing a recipe fills the pet list through loadCandidates. Callers read the stage with
 * getSelection and the choices with getSelectedPetIds and getSelectedRecipeId, and call
 * startAnimation; when the animation ends, resetMating returns to pet selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Uses the loaded and cleared flags and the label and box drawing helpers it inherits to gate
 * input and draw its panels.
 */
public class MatingScreen extends RowItem {

	private GridMenu baseList;
	private GridMenu recipeList;
	private Vector recipes;
	private Pet basePet;
	private Pet helperPet;

	/**
	 * Margin in pixels around the lists; 3 is also the x each list slides in to.
	 */
	private int padding = 3;
	private int listTop;
	private int screenWidth;
	private int listBottom;
	private int baseX;
	private int baseY;
	private int baseWidth;
	private int baseHeight;
	private int helperX;
	private int helperY;
	private int helperWidth;
	private int helperHeight;
	private int panelX;
	private int panelTop;
	private int panelHeight;
	private PagedText tooltip;
	/**
	 * One mark per row of candidates: "-1" for an unmarked row and "31" for a row holding a chosen
	 * pet; loadCandidates rebuilds it with every mark at "-1".
	 */
	private String[] statusCodes;
	private int iconId;
	private String title;
	private int panelY;
	private SpriteSheet petIcons;
	private ScrollingText basePetTitle;
	private ScrollingText helperPetTitle;
	private int listX;
	private int listHeight;
	/**
	 * The three saved values are the resting positions of the title bar, tooltip panel and lists;
	 * the constructor moves the live values off screen and tick snaps them back once loading ends.
	 */
	private int savedPanelY;
	private int savedPanelTop;
	private int savedListTop;
	private int panelStep;
	private int listStep;
	private int listStepSize;
	/**
	 * Pixels per tick that the pet frames move and the lists move while a stage change slides
	 * them.
	 */
	private int baseSlide;
	private int listSlide;
	/**
	 * 2 is recipe choice, 0 is pet choice and 1 is the mating animation.
	 */
	private int state;
	/**
	 * -1 when no slide is running, otherwise the stage that tick switches to once the panels are
	 * off screen.
	 */
	private int pendingState;
	/**
	 * 0 draws no effects, 1 draws the two pet effects and 2 adds the merge effect.
	 */
	private int animPhase;
	private Animation basePetAnim;
	private Animation helperPetAnim;
	private CompositeSprite matingData;
	private SpriteSheet background;
	private Recipe selectedRecipe;
	private int categoryIndex;
	private String[] categories;
	private int categoryScroll;
	/**
	 * Last category index that fit in the tab bar at the most recent paint.
	 */
	private int categoryEnd;
	private int categoryMaxWidth;
	/**
	 * Keeps the one-time placement of the pets at the start of stage 1 from running again until
	 * resetMating clears it.
	 */
	private boolean petsPlaced;
	private Animation mergeAnim;
	private int backgroundY;
	private int backgroundX;
	private Pet[] pets;
	/**
	 * Pets in the list that match the material being chosen, in the same order as the rows of
	 * baseList.
	 */
	private Pet[] candidates;

	/**
	 * Centres the background on the screen and places the merge effect at mid-screen, 144 pixels
	 * below the background's top, the row where the pets meet; the two pet effects get no position
	 * here because paint draws them above each pet.
	 */
	private void initBackground() {
		background = new SpriteSheet("/matingbg.png");
		int width = background.getFrameWidth(0);
		int height = background.getFrameHeight(0);
		backgroundX = (GameView.screenWidth - width) >> 1;
		backgroundY = (GameView.screenHeight - height) >> 1;
		matingData = ResourceCache.loadData("/mating.ani");
		basePetAnim = Animation.create(matingData, 0, 0, 0, false);
		helperPetAnim = Animation.create(matingData, 1, 0, 0, false);
		mergeAnim = Animation.create(matingData, 2, (GameView.screenWidth >> 1), backgroundY + 144, false);
	}

	public MatingScreen(Pet[] pets, int iconId, String title) {
		petIcons = ResourceCache.loadImage("petIcons.jgp");
		recipes = new Vector();
		state = 0;
		pendingState = -1;
		animPhase = 0;
		selectedRecipe = null;
		categoryIndex = 0;
		categoryScroll = 0;
		categoryEnd = 0;
		petsPlaced = false;
		// Screen width less a 3 pixel margin on each side, so 240 gives 234.
		screenWidth = GameView.screenWidth - 6;
		this.pets = pets;
		state = 2;
		panelHeight = ConnectTask.lineHeight * 3 + 4;
		panelX = padding;
		panelTop = MapManager.screenYOffset + 10 + ConnectTask.lineHeight;
		savedPanelTop = MapManager.screenYOffset + 10 + ConnectTask.lineHeight;
		panelY = MapManager.screenYOffset + 5;
		savedPanelY = MapManager.screenYOffset + 5;
		listTop = panelTop + panelHeight;
		savedListTop = panelTop + panelHeight;
		// The list ends above the bottom area: the panel's top offset, Notice.phase, half a line
		// and 2 more pixels are taken off the screen height.
		listBottom = GameView.screenHeight - panelTop - Notice.phase - (ConnectTask.lineHeight >> 1) - 2;
		// The lists take the left part and the pet frames the rest: with screenWidth 234, listX is
		// 150 and each frame is 84 wide.
		listX = screenWidth - 84;
		listHeight = listBottom - ConnectTask.lineHeight * 3 - 4;
		this.iconId = iconId;
		this.title = title;
		baseX = GameView.screenWidth;
		baseY = listTop;
		baseWidth = screenWidth - listX;
		baseHeight = listHeight >> 1;
		helperX = baseX;
		helperY = listTop + baseHeight;
		helperWidth = screenWidth - listX;
		helperHeight = listHeight - baseHeight;
		// A quarter of the list width, so a slide takes about four ticks; with listX 150 each step
		// is 37 pixels.
		listSlide = listX >> 2;
		// The tab bar width left for category names once the two arrows, the two edge frames and
		// 56 more pixels are taken off.
		categoryMaxWidth = (GameView.screenWidth - 1) - UiDrawer.uiImages.getFrameWidth(49) - UiDrawer.uiImages.getFrameWidth(48) - UiDrawer.uiImages.getFrameWidth(64)
				- UiDrawer.uiImages.getFrameWidth(65) - 56;
		// Must follow the size setup above, since it reads panelHeight, listX and baseWidth and
		// moves panelTop and listTop off screen before initRecipeList reads them.
		initCandidateList();
		initRecipeList();
		initBackground();
	}

	private void initRecipeList() {
		// Starts one line below listTop because paint draws the category tab bar in that row, at
		// recipeList.getY() minus one line height.
		recipeList = new GridMenu(padding, listTop + ConnectTask.lineHeight, listX, listHeight - ConnectTask.lineHeight, new String[] { "选择图谱" }, new int[] { -1 });
		recipeList.showCursor = true;
	}

	/**
	 * Keeps the pets whose attribute 52 equals race, in their order in pets; returns an empty
	 * array when none match.
	 */
	private Pet[] getPetsByRace(int race) {
		Vector v = new Vector();
		for (int i = 0; i < pets.length; i++) {
			if (pets[i].getAttr((byte) 52) == race) {
				v.addElement(pets[i]);
			}
		}
		Pet[] result = new Pet[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Same filter as getPetsByRace but on lifeSpan, used for materials whose kind is 0.
	 */
	private Pet[] getPetsByLifeSpan(int lifeSpan) {
		Vector v = new Vector();
		for (int i = 0; i < pets.length; i++) {
			if (pets[i].lifeSpan == lifeSpan) {
				v.addElement(pets[i]);
			}
		}
		Pet[] result = new Pet[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Moves the panels just below the screen and the title bar above it, so the first loading
	 * ticks draw them off screen until tick snaps them to the saved values.
	 */
	private void initCandidateList() {
		panelTop = GameView.screenHeight;
		listTop = panelTop + panelHeight;
		panelY = -ConnectTask.lineHeight;
		panelStep = (savedPanelY - panelY) / 5;
		// With the list starting 200 pixels below its saved top this is 40 pixels a step, with the
		// title bar step done the same way.
		listStepSize = (listTop - savedListTop) / 5;
		listStep = listStepSize;
		baseSlide = baseWidth >> 2;
		// The name, sex and status columns are filled by loadCandidates; the status column reads
		// statusCodes.
		baseList = new GridMenu(padding, listTop, listX, listHeight, new String[] { "desc:petdesc", "名字", "性别", "" }, new int[] { 0, -1, ConnectTask.font.stringWidth("性别") + 6, 11, 0 });
		baseList.showCursor = true;
	}

	/**
	 * buildCategories must run before refreshRecipes, which reads categories. With a recipe chosen
	 * the pet list is rebuilt too, for the slot still to fill.
	 */
	public void setPets(Pet[] pets) {
		this.pets = pets;
		buildCategories();
		refreshRecipes();
		loadCandidates(basePet == null);
	}

	/**
	 * Collects each series name of the player's recipes once, in first-seen order, behind a
	 * leading tab that lists only craftable recipes; with rarities 2, 0, 2 the array is that tab,
	 * the name for 2, then the name for 0.
	 */
	private void buildCategories() {
		Vector categoryNames = new Vector();
		for (int i = 0; i < AppConfig.player.recipes.size(); i++) {
			Recipe recipe = (Recipe) AppConfig.player.recipes.elementAt(i);
			String name = Pet.raceSeriesNames[recipe.rarity];
			if (categoryNames.indexOf(name) == -1) {
				categoryNames.addElement(name);
			}
		}
		categories = new String[categoryNames.size() + 1];
		// With no recipes the array becomes null, and tick and paint then keep categoryIndex at 0
		// and draw no tab names.
		if (categoryNames.size() == 0) {
			categories = null;
		} else {
			categories[0] = "可用";
			for (int i = 0; i < categoryNames.size(); i++) {
				String name = (String) categoryNames.elementAt(i);
				categories[i + 1] = name;
			}
		}
	}

	/**
	 * Recomputes the craftable, hasFirst and hasSecond flags of every recipe against the current
	 * pets, then rebuilds the visible list for the current tab.
	 */
	private void refreshRecipes() {
		recipes = new Vector();
		for (int i = 0; i < AppConfig.player.recipes.size(); i++) {
			Recipe recipe = (Recipe) AppConfig.player.recipes.elementAt(i);
			boolean hasFirst = true;
			// A material with firstKind 0 is matched on the pet's lifeSpan and any other type on
			// attribute 52; the same rule applies to the second material through secondKind and
			// secondValue.
			if (recipe.firstKind == 0) {
				if (getPetsByLifeSpan(recipe.firstValue).length == 0) {
					hasFirst = false;
				}
			} else if (getPetsByRace(recipe.firstValue).length == 0) {
				hasFirst = false;
			}
			boolean hasSecond = true;
			if (recipe.secondKind == 0) {
				if (getPetsByLifeSpan(recipe.secondValue).length == 0) {
					hasSecond = false;
				}
			} else if (getPetsByRace(recipe.secondValue).length == 0) {
				hasSecond = false;
			}
			recipe.craftable = hasFirst && hasSecond;
			recipe.hasFirst = hasFirst;
			recipe.hasSecond = hasSecond;
			// Tab 0 keeps only craftable recipes; any other tab keeps recipes of its series,
			// craftable or not, so the list can show recipes that cannot be made yet.
			if (categoryIndex == 0) {
				if (recipe.craftable) {
					recipes.addElement(recipe);
				}
			} else {
				String category = categories[categoryIndex];
				int series;
				// Finds the series index whose name matches the tab; if none matches, series ends
				// at the table length and no recipe is kept.
				for (series = 0; series < Pet.raceSeriesNames.length; series++) {
					if (Pet.raceSeriesNames[series].equals(category)) {
						break;
					}
				}
				if (recipe.rarity == series) {
					recipes.addElement(recipe);
				}
			}
		}

		// Titles and craftable flags are built from the filtered vector in the same order, so row
		// i of recipeList is recipes element i.
		String[] titles = new String[recipes.size()];
		boolean[] flags = new boolean[recipes.size()];
		for (int i = 0; i < recipes.size(); i++) {
			Recipe recipe = (Recipe) recipes.elementAt(i);
			titles[i] = recipe.getTitle();
			flags[i] = recipe.craftable;
		}

		recipeList.putCell("选择图谱", titles, 0, null, null);
		recipeList.setFlags(flags);
	}

	/**
	 * Fills the pet list with pets matching the first material when first is true and the second
	 * otherwise; does nothing while no recipe is chosen.
	 */
	private void loadCandidates(boolean first) {
		if (selectedRecipe == null) {
			return;
		}
		int type = first ? selectedRecipe.firstKind : selectedRecipe.secondKind;
		int value = first ? selectedRecipe.firstValue : selectedRecipe.secondValue;
		if (type == 0) {
			candidates = getPetsByLifeSpan(value);
		} else {
			candidates = getPetsByRace(value);
		}
		int len = candidates.length;
		String[] details = new String[len];
		String[] titles = new String[len];
		String[] sexText = new String[len];
		String[] subtitles = new String[len];
		statusCodes = new String[len];
		for (int i = 0; i < len; i++) {
			titles[i] = candidates[i].name;
			// Sex 0 shows the female sign and any other value the male sign.
			sexText[i] = candidates[i].sex == 0 ? "♀" : "♂";
			subtitles[i] = String.valueOf(candidates[i].getAttr((byte) 50));
			details[i] = candidates[i].describe(false);
			statusCodes[i] = "-1";
		}

		// statusCodes is a new array here, so every row starts unmarked even if a pet was marked
		// before.
		baseList.putCell("名字", titles, 0, null, null);
		baseList.putCell("性别", sexText, 0, null, null);
		baseList.putCell("", statusCodes, 2, null, null);
		baseList.putCell("desc:petdesc", details, 0, null, null);
	}

	public void tick() {
		String message;
		super.tick();
		// Stages 0 and 2 share the loading gate: while loading, cleared is reset; when loading
		// ends, the final else branch snaps the panels once, and only then do the ticks handle
		// input.
		if (state == 0 || state == 2) {
			if (loaded) {
				cleared = false;
			} else if (cleared) {
				// While no slide runs, the base frame rests to the right of the list and the
				// helper frame stays off screen until a pet is chosen.
				if (pendingState == -1) {
					baseX = padding + listX;
					if (basePet == null && helperPet == null) {
						helperX = GameView.screenWidth;
					} else {
						helperX = padding + listX;
					}
				}
				alignLabels();
				message = "";
				if (state != 2) {
					// Sliding back to recipe choice: the frames leave to the right and the pet
					// list to the left; when done, the recipe list is placed one list width off
					// the left edge so it can slide in.
					if (pendingState == 2) {
						baseX += baseSlide;
						helperX += baseSlide;
						baseList.setX(baseList.getX() - listSlide);
						if (baseX > GameView.screenWidth && recipeList.getX() + listX < 0) {
							helperX = baseX;
							state = pendingState;
							pendingState = -1;
							recipeList.setX(-listX);
						}
					} else {
						// Slides the pet list in from the left and clamps it at x 3.
						if (baseList.getX() + listSlide < 3) {
							baseList.setX(baseList.getX() + listSlide);
						} else {
							baseList.setX(3);
						}

						baseList.tick();
						Pet pet = null;
						// pet stays null when no pet matches, so the OK handling below has no row
						// to act on.
						if (candidates.length > 0) {
							pet = candidates[baseList.getSelection()];
						}

						if (selectedRecipe != null) {
							message = selectedRecipe.getTitle();
						}

						if (candidates != null && candidates.length == 0) {
							message = message + "\n没有找到合成需要的灵兽！";
						} else if (basePet == null) {
							message = message + "\n请选择<c00ffff>基础灵兽[" + selectedRecipe.firstMaterial + "]</c>并按OK确定。";
						} else if (helperPet == null) {
							message = message + "\n请选择<c00ffff>辅助灵兽[" + selectedRecipe.secondMaterial + "]</c>并按OK确定。";
						}

						// OK on the row of a chosen pet clears that choice; otherwise the first
						// free slot is filled, base before helper.
						if (ConnectTask.consumeKey(4, true) || ConnectTask.consumeKey(16, true)) {
							if (basePet == pet) {
								basePet = null;
								basePetTitle = null;
								statusCodes[baseList.getSelection()] = "-1";
							} else if (helperPet == pet) {
								helperPet = null;
								helperPetTitle = null;
								statusCodes[baseList.getSelection()] = "-1";
							} else if (basePet == null) {
								basePet = pet;
								basePetTitle = createTitleBox(basePet.name, baseWidth);
								statusCodes[baseList.getSelection()] = "31";
								// After the base pet is chosen the list is rebuilt with the second
								// material's candidates, so the next OK picks the helper from a
								// different set of pets.
								loadCandidates(false);
							} else if (helperPet == null) {
								helperPet = pet;
								helperPetTitle = createTitleBox(helperPet.name, helperWidth);
								statusCodes[baseList.getSelection()] = "31";
							}
						} else if (ConnectTask.consumeKey(10, true)) {
							pendingState = 2;
							clearSelections();
							basePet = null;
							helperPet = null;
							selectedRecipe = null;
						}

						if (basePetTitle != null) {
							basePetTitle.scroll();
						}

						if (helperPetTitle != null) {
							helperPetTitle.scroll();
						}
					}
				} else {
					// Sliding to pet selection: the frames move right and the recipe list left;
					// when done, the pet list is placed one list width off the left edge so it
					// slides in on the next ticks.
					if (pendingState == 0) {
						baseX += baseSlide;
						recipeList.setX(recipeList.getX() - listSlide);
						if (baseX > GameView.screenWidth && recipeList.getX() + listX < 0) {
							helperX = baseX;
							setLabels(null, "返回");
							state = pendingState;
							pendingState = -1;
							baseList.setX(-listX);
						}
					} else {
						if (recipeList.getX() + listSlide < 3) {
							recipeList.setX(recipeList.getX() + listSlide);
						} else {
							recipeList.setX(3);
						}

						// The recipe is read before recipeList.tick, so keys this tick act on the
						// row that was selected when the tick began.
						Recipe recipe = null;
						int selected = recipeList.getSelection();
						if (recipes.size() > 0) {
							recipe = (Recipe) recipes.elementAt(selected);
						}

						recipeList.tick();
						if (recipe == null) {
							if (categoryIndex == 0) {
								message = "没有可用的合成图谱";
							} else {
								message = "你还没有学会合成灵兽的方法";
							}
						} else if (recipe.craftable) {
							message = "合成：" + recipe.resultName + " \n需要 " + recipe.firstMaterial + " + " + recipe.secondMaterial;
						} else {
							message = "合成：" + recipe.resultName + " \n" + recipe.getMissingText();
						}

						setLabels("下一步", "关闭");
						int oldCategory = categoryIndex;
						// Keys 9, 4 and 16 confirm, moving on only for a craftable recipe;
						// otherwise key 22 steps the tab back and 21 forward, both wrapping, so
						// with 3 tabs going back from 0 gives 2 and going forward from 2 gives 0.
						if (!ConnectTask.consumeKey(9, true) && !ConnectTask.consumeKey(9, true) && !ConnectTask.consumeKey(4, true) && !ConnectTask.consumeKey(16, true)) {
							if (ConnectTask.consumeKey(22, true)) {
								categoryIndex--;
								if (categoryIndex < 0) {
									if (categories != null) {
										categoryIndex = categories.length - 1;
									} else {
										categoryIndex = 0;
									}
								}
							} else if (ConnectTask.consumeKey(21, true)) {
								categoryIndex++;
								if (categories != null) {
									if (categoryIndex >= categories.length) {
										categoryIndex = 0;
									}
								} else {
									categoryIndex = 0;
								}
							}
						} else if (recipe != null && selected != -1 && recipe.craftable) {
							pendingState = 0;
							selectedRecipe = recipe;
							loadCandidates(true);
						}

						// Rebuilds the list only when the tab changed.
						if (categoryIndex != oldCategory) {
							refreshRecipes();
						}
					}
				}

				// With both pets chosen a last line is added: a warning when their sex values are
				// equal, otherwise the prompt to start.
				if (basePet != null && helperPet != null) {
					if (basePet.sex == helperPet.sex) {
						if (message.equals("")) {
							message = "两只合成的灵兽不能为同性";
						} else {
							message = message + "\n两只合成的灵兽不能为同性";
						}
					} else if (message.equals("")) {
						message = "按左软键开始合成";
					} else {
						message = message + "\n按左软键开始合成";
					}
				}

				// A null tooltip leaves the panel empty; otherwise the text is paged to the panel
				// width less 6.
				if (message.equals("")) {
					tooltip = null;
				} else {
					tooltip = new PagedText(message, screenWidth - 6, -1);
				}
			} else {
				// Runs on the first tick after loading ends: the panels jump from their off-screen
				// start to the saved places, then cleared lets the next ticks take input.
				panelY = savedPanelY;
				listTop = savedListTop;
				panelTop = savedPanelTop;
				baseList.setY(listTop);
				recipeList.setY(listTop + ConnectTask.lineHeight);
				cleared = true;
			}
		} else if (state == 1) {
			// The meeting points are 13 pixels left and right of screen centre; cameraX turns them
			// into the pets' world x, and the y takes off screenYOffset the same way.
			int centerX = GameView.screenWidth >> 1;
			short baseStartX = (short) ((centerX - 13) + MapManager.cameraX);
			short baseStartY = (short) ((backgroundY + 144) - MapManager.screenYOffset);
			short helperStartX = (short) (centerX + 13 + MapManager.cameraX);
			// One-time setup: both pets stop roaming, move at speed 2 from the background's left
			// and right edges, and copy the animation frame of the player's pet with the same
			// unitId when findPet returns one.
			if (!petsPlaced) {
				Pet heldBasePet = AppConfig.player.findPet(basePet.unitId, true);
				Pet heldHelperPet = AppConfig.player.findPet(helperPet.unitId, true);
				basePet.roaming = false;
				basePet.setState((byte) 1);
				basePet.x = (short) (backgroundX + MapManager.cameraX);
				basePet.y = baseStartY;
				basePet.speed = 2;
				if (heldBasePet != null) {
					basePet.anim.setFrame(heldBasePet.anim.getFrame());
				}

				basePet.step(0, 0);
				basePet.setFacing((byte) 1);
				helperPet.roaming = false;
				helperPet.setState((byte) 1);
				helperPet.x = (short) (((backgroundX + background.getFrameWidth(0)) - helperPet.getSpriteWidth()) + MapManager.cameraX);
				helperPet.y = baseStartY;
				helperPet.speed = 2;
				if (heldHelperPet != null) {
					helperPet.anim.setFrame(heldHelperPet.anim.getFrame());
				}

				helperPet.step(0, 0);
				refreshRecipes();
				petsPlaced = true;
			}

			basePet.tick();
			helperPet.tick();
			// The || stops at a true result, so on ticks where the base pet's call returns true
			// the helper's moveToward is not called.
			if (basePet.moveToward(baseStartX, baseStartY) || helperPet.moveToward(helperStartX, baseStartY)) {
				// Advances the two pet effects until basePetAnim finishes, then the merge effect
				// until it finishes, then returns to pet selection; helperPetAnim's finished flag
				// is not checked.
				if (!basePetAnim.finished) {
					animPhase = 1;
					basePet.setState((byte) 0);
					helperPet.setState((byte) 0);
					basePetAnim.nextFrame();
					helperPetAnim.nextFrame();
				} else if (!mergeAnim.finished) {
					animPhase = 2;
					mergeAnim.nextFrame();
				} else {
					resetMating();
				}
			}
		}
	}

	/**
	 * Returns the base and helper unitIds in that order, with -1 for an empty slot.
	 */
	public int[] getSelectedPetIds() {
		int baseId = -1;
		if (basePet != null) {
			baseId = basePet.unitId;
		}
		int helperId = -1;
		if (helperPet != null) {
			helperId = helperPet.unitId;
		}
		return new int[] { baseId, helperId };
	}

	/**
	 * Unmarks every row and pushes the marks back into the status column.
	 */
	public void clearSelections() {
		for (int i = 0; i < statusCodes.length; i++) {
			statusCodes[i] = "-1";
		}

		baseList.putCell("", statusCodes, 2, null, null);
	}

	public void paint(Graphics g) {
		int tabBarY;
		int bounce;
		int rowHeight;
		if (state == 2) {
			Recipe recipe = null;
			if (recipes.size() > 0) {
				// The list can shrink after a tab change, so a selection past its end is reset to
				// row 0 before the recipe is read.
				if (recipeList.getSelection() >= recipes.size()) {
					recipeList.setSelected(0);
				}

				recipe = (Recipe) recipes.elementAt(recipeList.getSelection());
			}

			drawInsetBox(g, -3, panelY, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
			int textX = 3;
			if (iconId != -1) {
				UiDrawer.uiImages.drawFrameWithAnchor(g, iconId, textX, (panelY + ConnectTask.lineHeight) - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
				textX += UiDrawer.uiImages.getFrameWidth(iconId) + 2;
			}

			UiDrawer.drawOutlinedTextDefault(g, title, textX, (panelY + ConnectTask.lineHeight) - 2, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
			tabBarY = recipeList.getY() - ConnectTask.lineHeight;
			rowHeight = ConnectTask.lineHeight;
			drawInsetBox(g, -3, tabBarY, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
			// The arrows move by a triangle wave: frames 0 to 7 give offsets 0, 1, 2, 3, 4, 2, 1,
			// 0.
			bounce = GameView.frameCounter % 8;
			if (bounce > 4) {
				bounce = 7 - bounce;
			}

			UiDrawer.uiImages.drawFrameWithAnchor(g, 65, 1 + UiDrawer.uiImages.getFrameWidth(48), tabBarY + (rowHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
			UiDrawer.uiImages.drawFrameWithAnchor(g, 64, (GameView.screenWidth - 1) - UiDrawer.uiImages.getFrameWidth(49), tabBarY + (rowHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
			UiDrawer.uiImages.drawFrameWithAnchor(g, 48, 1 + bounce, tabBarY + (rowHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
			UiDrawer.uiImages.drawFrameWithAnchor(g, 49, (GameView.screenWidth - 1) - bounce, tabBarY + (rowHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
			int categoryX = 32;
			int fadeEnd = UiDrawer.colorPalette[7];
			int textEnd = UiDrawer.colorPalette[8];
			int counterX = (GameView.screenWidth - 1 - UiDrawer.uiImages.getFrameWidth(49) - UiDrawer.uiImages.getFrameWidth(64)) - 24;
			UiDrawer.drawBlinkFrame(g, counterX, tabBarY + rowHeight - 1);
			if (categories != null) {
				UiDrawer.drawText((categoryIndex + 1) + "/" + categories.length, g, counterX - 5, tabBarY + rowHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, -1);
				int totalWidth = 0;
				// Lays out tab names from categoryScroll left to right, 5 pixels apart; the first
				// one is always drawn, and the loop stops before a name that would go past
				// categoryMaxWidth and records the last drawn index in categoryEnd.
				for (int i = categoryScroll; i < categories.length; i++) {
					if (i != categoryScroll && totalWidth + ConnectTask.font.stringWidth(categories[i]) > categoryMaxWidth) {
						categoryEnd = i - 1;
						break;
					}

					if (i == categories.length - 1) {
						categoryEnd = i;
					}

					int textColor = UiDrawer.colorPalette[10];
					int outlineColor = UiDrawer.colorPalette[11];
					if (i == categoryIndex) {
						textColor = UiDrawer.colorPalette[8];
						outlineColor = UiDrawer.colorPalette[7];
					}

					UiDrawer.drawOutlinedTextDefault(g, categories[i], categoryX, tabBarY + rowHeight - 1, textColor, outlineColor, Graphics.BOTTOM | Graphics.LEFT);
					categoryX += ConnectTask.font.stringWidth(categories[i]) + 5;
					totalWidth += ConnectTask.font.stringWidth(categories[i]) + 5;
				}
			}

			recipeList.paint(g);
			// Both material frames are drawn at baseX, so they slide together, and each sits half
			// a line lower than its label so the label overlaps its top edge.
			int baseFrameY = baseY + ConnectTask.lineHeight;
			int baseFrameHeight = baseHeight - (rowHeight >> 1);
			int helperFrameY = helperY + (rowHeight >> 1);
			int helperFrameHeight = helperHeight - (rowHeight >> 1);
			drawFrame(g, baseX, baseFrameY, baseWidth, baseFrameHeight);
			drawLabelBox(g, "基础灵兽", baseX + rowHeight, (baseFrameY - 2), baseWidth, rowHeight, 4);
			drawFrame(g, baseX, helperFrameY, helperWidth, helperFrameHeight);
			drawLabelBox(g, "辅助灵兽", baseX + rowHeight, (helperFrameY - 2), helperWidth, rowHeight, 4);
			if (recipe != null) {
				if (recipe.firstKind == 0) {
					// Shift binds looser than minus, so this is (baseFrameHeight - rowHeight) >> 1, which
					// centres one text line in the frame; with baseFrameHeight 40 and rowHeight 16 the
					// offset is 12.
					UiDrawer.drawStyledText(g, recipe.firstMaterial, baseX + 5, baseFrameY + (baseFrameHeight - rowHeight >> 1), UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
				} else {
					// Materials of kind 0 show text only; others show the pet icon whose frame
					// index is the material value, with the text moved 22 pixels right to clear
					// it.
					petIcons.drawFrameWithAnchor(g, recipe.firstValue, baseX + 5, baseFrameY + (baseFrameHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
					UiDrawer.drawStyledText(g, recipe.firstMaterial, baseX + 22, baseFrameY + (baseFrameHeight - rowHeight >> 1), UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
				}

				if (recipe.secondKind == 0) {
					UiDrawer.drawStyledText(g, recipe.secondMaterial, baseX + 5, helperFrameY + (helperFrameHeight - rowHeight >> 1), UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
				} else {
					petIcons.drawFrameWithAnchor(g, recipe.secondValue, baseX + 5, helperFrameY + (helperFrameHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
					UiDrawer.drawStyledText(g, recipe.secondMaterial, baseX + 22, helperFrameY + (helperFrameHeight - rowHeight >> 1), UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
				}
			}

			drawInsetBox(g, panelX, panelTop, screenWidth, panelHeight, true);
			// The tooltip shows only after the loading gate in tick has run, so no stale text
			// appears over the sliding panels.
			if (tooltip != null && cleared && !loaded) {
				tooltip.paintHighlighted(g, padding + 3, panelTop + 3, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
			}

			drawLabels(g, listTop + listHeight - (rowHeight >> 1));
		}

		if (state == 0) {
			drawInsetBox(g, -3, panelY, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
			int textX = 3;
			if (iconId != -1) {
				UiDrawer.uiImages.drawFrameWithAnchor(g, iconId, textX, (panelY + ConnectTask.lineHeight) - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
				textX += UiDrawer.uiImages.getFrameWidth(iconId) + 2;
			}

			UiDrawer.drawOutlinedTextDefault(g, title, textX, (panelY + ConnectTask.lineHeight) - 2, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
			baseList.paint(g);
			drawInsetBox(g, panelX, panelTop, screenWidth, panelHeight, true);
			drawFrame(g, baseX, baseY, baseWidth, baseHeight);
			drawLabelBox(g, "基础灵兽", baseX + ConnectTask.lineHeight, (baseY - 2), baseWidth, ConnectTask.lineHeight, 4);
			if (basePet != null) {
				drawPetInfo(g, basePet, baseX, baseY, baseWidth, basePetTitle);
			}

			// The helper frame is drawn while a pet is chosen or while it is still on screen,
			// which lets it show as it slides out.
			if (basePet != null || helperPet != null || helperX < GameView.screenWidth) {
				drawFrame(g, helperX, helperY, helperWidth, helperHeight);
				drawLabelBox(g, "辅助灵兽", helperX + ConnectTask.lineHeight, (helperY - 2), helperWidth, ConnectTask.lineHeight, 4);
				if (helperPet != null) {
					drawPetInfo(g, helperPet, helperX, helperY, helperWidth, helperPetTitle);
				}
			}

			if (tooltip != null && cleared && !loaded) {
				tooltip.paintHighlighted(g, padding + 3, panelTop + 3, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
			}

			drawLabels(g, listTop + listHeight - (ConnectTask.lineHeight >> 1));
		} else if (state == 1) {
			g.setColor(0);
			g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
			background.drawFrame(g, 0, backgroundX, backgroundY);
			basePet.paint(g);
			helperPet.paint(g);
			if (animPhase == 1 || animPhase == 2) {
				// Pet x is in world space, so cameraX is taken off; each effect is centred on its
				// pet and drawn at the top of the pet's sprite.
				basePetAnim.drawAt(g, basePet.x + (basePet.getSpriteWidth() >> 1) - MapManager.cameraX, basePet.y - basePet.getSpriteHeight());
				helperPetAnim.drawAt(g, helperPet.x + (helperPet.getSpriteWidth() >> 1) - MapManager.cameraX, helperPet.y - helperPet.getSpriteHeight());
			}

			if (animPhase == 2) {
				mergeAnim.draw(g);
			}
		}

	}

	/**
	 * Draws the pet's scrolling name and sex sign on one line, then below them its type icon from
	 * attribute 52 with the fusion count, and attribute 50 right-aligned with UI frame 32 placed
	 * one frame width to its left.
	 */
	private void drawPetInfo(Graphics g, Pet pet, int x, int y, int width, ScrollingText title) {
		int infoY = y + ConnectTask.lineHeight + (ConnectTask.lineHeight >> 1) + 4;
		int infoX = x + 3;
		title.paint(g, infoX, infoY, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
		UiDrawer.drawOutlinedTextDefault(g, pet.sex == 0 ? "♀" : "♂", x + width - 3, infoY, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.RIGHT);
		int petType = pet.getAttr((byte) 52);
		int iconY = (infoY + petIcons.getFrameHeight(petType)) + 3;
		petIcons.drawFrameWithAnchor(g, petType, infoX, iconY, 0, Graphics.BOTTOM | Graphics.LEFT);
		int labelX = infoX + petIcons.getFrameWidth(petType);
		UiDrawer.drawTextAligned("+" + pet.fusionCount, g, labelX, iconY, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
		int valueX = (x + width) - 2;
		UiDrawer.drawTextAligned(String.valueOf(pet.getAttr((byte) 50)), g, valueX, iconY, 0, Graphics.BOTTOM | Graphics.RIGHT, -1);
		int iconEndX = valueX - UiDrawer.uiImages.getFrameWidth(32);
		UiDrawer.uiImages.drawFrameWithAnchor(g, 32, iconEndX, iconY, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The name box is 6 pixels narrower than its frame, since drawPetInfo starts the text 3 pixels
	 * in; it scrolls 2 pixels a step.
	 */
	private ScrollingText createTitleBox(String petName, int maxWidth) {
		int scrollStep = 2;
		maxWidth -= 6;
		return new ScrollingText(petName, maxWidth, scrollStep);
	}

	/**
	 * tick and paint dereference both pets in stage 1, so both must be chosen before this is
	 * called.
	 */
	public void startAnimation() {
		state = 1;
	}

	/**
	 * Restores the pets to roaming at their normal speed. selectedRecipe is kept, so pet selection
	 * continues with the same recipe, from the base pet: the list is reloaded with its candidates
	 * and no marks, and the effects wait again for the next pets to meet.
	 */
	public void resetMating() {
		petsPlaced = false;
		animPhase = 0;
		basePetAnim.reset();
		helperPetAnim.reset();
		basePet.setState((byte) 0);
		helperPet.setState((byte) 0);
		basePet.speed = 5;
		helperPet.speed = 5;
		basePet.roaming = true;
		helperPet.roaming = true;
		mergeAnim.reset();
		basePet = null;
		helperPet = null;
		loadCandidates(true);
		state = 0;
	}

	/**
	 * Returns the stage number, not a list row: callers can tell recipe choice, pet choice and the
	 * animation apart with it.
	 */
	public int getSelection() {
		return state;
	}

	/**
	 * Returns 0 while no recipe is chosen.
	 */
	public int getSelectedRecipeId() {
		return selectedRecipe == null ? 0 : selectedRecipe.packedValue;
	}

	/**
	 * Drops the cache entry for the animation data loaded in initBackground; the matingData field
	 * still holds what was loaded.
	 */
	public void onEnter() {
		ResourceCache.evict("/mating.ani");
	}
}
