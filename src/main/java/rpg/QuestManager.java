/*
 * Tracks a chain of 15 quest steps, one at a time. states holds 0 (not started), 1 (active) or 2
 * (done) for each step, and step is the index of the current one. update is called repeatedly: it
 * first activates or completes the current step based on the current level id or an inventory
 * count, raising LevelSelect.unlockedPlaces on some activations. Once the step is done, it moves
 * step on and starts a message. giveReward hands out the money or items of one rewardTable row.
 */
package rpg;

public final class QuestManager {
	private static byte step;
	static byte[] states = new byte[15];
	/**
	 * Rows are indexed by event id: reward type (0 money, 1 stackable item, 2 categorised item),
	 * count, category, index within the category. Rows 23 to 28 are the tasks' rewards, materials
	 * (GameMenuScreen): row 24 (ten purchases) gives material 8, the one a weapon's first two
	 * upgrades take (WeaponScreen), and row 28 (time walking) material 0, which with material 3
	 * (row 25, five upgrades) makes the first recipe.
	 */
	public static final byte[][] rewardTable = { { 1, 1, 0, 0 },
		{ 1, 1, 0, 3 },
		{ 1, 1, 0, 1 },
		{ 1, 1, 0, 4 },
		{ 1, 1, 0, 2 },
		{ 1, 1, 0, 5 },
		{ -1, 1, 0, 0 },
		{ 0, 3, -1, -1 },
		{ 0, 1, -1, -1 },
		{ 1, 1, 0, 6 },
		{ 1, 9, 0, 0 },
		{ 1, 5, 0, 3 },
		{ 2, 1, 5, 0 },
		{ 2, 1, 5, 3 },
		{ 2, 1, 6, 0 },
		{ 2, 1, 6, 4 },
		{ 2, 1, 6, 6 },
		{ 2, 1, 7, 0 },
		{ 2, 1, 7, 1 },
		{ 2, 1, 2, 0 },
		{ 2, 1, 2, 4 },
		{ 2, 1, 4, 0 },
		{ 2, 1, 3, 3 },
		{ 1, 6, 8, 6 },
		{ 1, 10, 8, 8 },
		{ 1, 8, 8, 3 },
		{ 1, 8, 8, 7 },
		{ 1, 8, 8, 5 },
		{ 1, 8, 8, 0 } };

	/**
	 * Clears every step's state and rewinds to step 0.
	 */
	static void resetStates() {
		for (int k = 0; k < states.length; k++)
			states[k] = 0;
		step = 0;
	}

	/**
	 * Writes only the current step's entry.
	 */
	private static void setState(byte state) {
		states[step] = state;
	}

	/**
	 * Moves the cursor without touching states, so update then judges the new step by whatever
	 * entry is already stored for it.
	 */
	static void setStep(byte step) {
		QuestManager.step = step;
	}

	static byte getStep() {
		return step;
	}

	static void update() {
		// After the last step (step 15) there is none left to follow.
		if (states != null && step < states.length) {
			// Activation and completion are exclusive within one call, so a step activated here
			// can finish no earlier than the next call. When a step is reached by advancing, the
			// previous entry is already 2, so steps 1 to 14 activate on the call after the
			// advance. Step 0 alone waits for level id 2.
			if (states[step] == 0) {
				switch (step) {
				case 0:
					if (LevelScript.levelId == 2)
						setState((byte) 1);
					break;
				case 1:
					if (states[0] == 2)
						setState((byte) 1);
					break;
				case 2:
					if (states[1] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 2;
					}
					break;
				case 3:
					if (states[2] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 3;
					}
					break;
				case 4:
					if (states[3] == 2)
						setState((byte) 1);
					break;
				case 5:
					if (states[4] == 2)
						setState((byte) 1);
					break;
				case 6:
					if (states[5] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 5;
					}
					break;
				case 7:
					if (states[6] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 6;
					}
					break;
				case 8:
					if (states[7] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 7;
					}
					break;
				case 9:
					if (states[8] == 2)
						setState((byte) 1);
					break;
				case 10:
					if (states[9] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 8;
					}
					break;
				case 11:
					if (states[10] == 2)
						setState((byte) 1);
					break;
				case 12:
					if (states[11] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 9;
					}
					break;
				case 13:
					if (states[12] == 2)
						setState((byte) 1);
					break;
				case 14:
					if (states[13] == 2) {
						setState((byte) 1);
						LevelSelect.unlockedPlaces = 10;
					}
					break;
				}
			} else if (states[step] == 1) {
				// Steps 6 to 8 complete once the inventory holds at least one of items 9, 10 or 11
				// respectively. Every other step completes when a given level id is current.
				boolean complete = false;
				switch (step) {
				case 0:
					if (LevelScript.levelId == 5)
						complete = true;
					break;
				case 1:
					if (LevelScript.levelId == 8)
						complete = true;
					break;
				case 2:
					if (LevelScript.levelId == 9)
						complete = true;
					break;
				case 3:
					if (LevelScript.levelId == 11)
						complete = true;
					break;
				case 4:
					if (LevelScript.levelId == 12)
						complete = true;
					break;
				case 5:
					if (LevelScript.levelId == 13)
						complete = true;
					break;
				case 6:
					if (Inventory.getItemCount(9) > 0)
						complete = true;
					break;
				case 7:
					if (Inventory.getItemCount(10) > 0)
						complete = true;
					break;
				case 8:
					if (Inventory.getItemCount(11) > 0)
						complete = true;
					break;
				case 9:
					if (LevelScript.levelId == 20)
						complete = true;
					break;
				case 10:
					if (LevelScript.levelId == 21)
						complete = true;
					break;
				case 11:
					if (LevelScript.levelId == 22)
						complete = true;
					break;
				case 12:
					if (LevelScript.levelId == 23)
						complete = true;
					break;
				case 13:
					if (LevelScript.levelId == 24)
						complete = true;
					break;
				case 14:
					if (LevelScript.levelId == 26)
						complete = true;
					break;
				}
				if (complete)
					setState((byte) 2);
			}
		}
		if (states != null && step < states.length)
			if (states[step] == 2) {
				step++;
				// No message follows the last step.
				if (LevelScript.levelId != 9 && step < 15)
					switch (step) {
					case 9:
					case 11:
					case 13:
						SceneRenderer.startMessage(0, 45, 2, 200, 80, 28, 75);
						break;
					default:
						SceneRenderer.startMessage(0, 45, 2, 200, 60, 28, 75);
						break;
					}
			}
	}

	/**
	 * Reads rewardTable[eventId], so ids outside 0 to 28 throw, and dispatches on its type column.
	 * Type -1, as in row 6, matches no case and gives nothing. Items are found at
	 * itemTable[categoryOffsets[category][0] + index].
	 */
	public static void giveReward(int eventId) {
		switch (rewardTable[eventId][0]) {
		case 1:
			// Events 25 to 28 add their item once, ignoring the count of 8 in their rows. Other
			// stackable rewards add it count times, so row 10 adds nine copies.
			if (eventId == 25 || eventId == 26 || eventId == 27 || eventId == 28)  {
				Inventory.addItemOnce(GameResources.itemTable[(ShopScreen.categoryOffsets[rewardTable[eventId][2]][0]) + rewardTable[eventId][3]]);
			}
			else {
				for (int k = 0; k < rewardTable[eventId][1]; k++)
			Inventory.addItem(GameResources.itemTable[(ShopScreen.categoryOffsets[rewardTable[eventId][2]][0]) + rewardTable[eventId][3]]);
		}
			break;
		case 2:
			short[] row = GameResources.itemTable[(ShopScreen.categoryOffsets[rewardTable[eventId][2]][0]) + rewardTable[eventId][3]];
			// Categorised items go into the slot list of their category; a category outside 2 to 7
			// adds nothing.
			switch (rewardTable[eventId][2]) {
			case 3:
				Inventory.addItemTo(row, Inventory.slotsCat3);
				break;
			case 4:
				Inventory.addItemTo(row, Inventory.slotsCat4);
				break;
			case 5:
				Inventory.addItemTo(row, Inventory.slotsCat5);
				break;
			case 6:
				Inventory.addItemTo(row, Inventory.slotsCat6);
				break;
			case 7:
				Inventory.addItemTo(row, Inventory.slotsCat7);
				break;
			case 2:
				Inventory.addItemTo(row, Inventory.slotsCat2);
			}
			break;
		case 0:
			// The count is in hundreds: row 7 pays 300 and row 8 pays 100.
			Role.addMoney(rewardTable[eventId][1] * 100);
			break;
		}
	}
}
