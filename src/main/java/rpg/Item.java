/*
 * Holds the data of one inventory slot: identity and text lookup values, levelling and cost
 * values, a price and a block of equipment stats, each behind a plain getter and setter. The five
 * configure methods fill a slot in one call, and each goes through initialize, which marks the
 * slot owned. findFreeIndex scans the shared GameState tables for a slot whose owned flag is
 * clear, so a caller can then configure it. WeaponScreen reads level, kind, power, count and index
 * from these slots while upgrading weapons and crafting.
 */
package rpg;

/**
 * One entry in the materials, weapons or craftItems tables. It is reused across slots: owned marks
 * a slot as taken, and count holds a stock count or similar value.
 */
public final class Item {
   /**
    * Base value for weapon upgrades: WeaponScreen sets kind to power + expLevel + 3 and leaves
    * power itself unchanged.
    */
   private int power;
   private int number;
   private int category;
   private int iconId;
   private int textGroup;
   private int textId;
   private int level;
   private int nameRow;
   /**
    * Set directly by the configure methods, and recomputed from power on each weapon upgrade.
    */
   private int kind;
   /**
    * Package-visible; WeaponScreen passes a material's index to Inventory.discardItem when it
    * consumes that material.
    */
   int index;
   private boolean locked;
   /**
    * Defaults to 3. WeaponScreen compares level with the literal 3, not with this field, before it
    * allows an upgrade.
    */
   private int maxLevel = 3;
   private int costA;
   private int costB;
   private int costC;
   private int statA;
   private int statB;
   /**
    * WeaponScreen requires count > 0 before it spends a material on an upgrade, and a recipe
    * naming one material twice requires a count of at least 2.
    */
   int count;
   private boolean owned = false;

   /**
    * Marks the slot as owned with count 1 and unlocked. The last argument is not stored. nameRow
    * starts equal to number.
    */
   private void initialize(int number, int category, int iconId, int textId, int textGroup, int ignored) {
      this.number = number;
      this.category = category;
      this.iconId = iconId;
      this.textId = textId;
      this.textGroup = textGroup;
      this.owned = true;
      this.count = 1;
      this.nameRow = number;
      this.locked = false;
   }

   /**
    * The textGroup and textId arguments are passed to initialize in swapped order, so each lands in
    * its matching field.
    */
   final void configure(int number, int category, int iconId, int textGroup, int textId, int extra, int kind, int power, int statA, int statB) {
      this.kind = kind;
      this.power = power;
      this.statA = statA;
      this.statB = statB;
      this.initialize(number, category, iconId, textId, textGroup, extra);
   }

   /**
    * Like configure, except that statA and statB keep the values the reused slot already held.
    */
   final void configureExtra(int number, int category, int iconId, int textGroup, int textId, int extra, int kind, int power, int ignored) {
      this.kind = kind;
      this.power = power;
      this.initialize(number, category, iconId, textId, textGroup, extra);
   }

   /**
    * Sets kind and power, then the common fields; statA, statB and the three costs keep their
    * previous values.
    */
   final void configureCost(int number, int category, int iconId, int textGroup, int textId, int extra, int kind, int power) {
      this.kind = kind;
      this.power = power;
      this.initialize(number, category, iconId, textId, textGroup, extra);
   }

   /**
    * power takes the kind argument, so both fields start equal. The costs are assigned after
    * initialize, and level is reset to 0, because initialize never touches level or costs. Without
    * the reset, a reused slot would keep its old level.
    */
   final void configureAll(int number, int category, int iconId, int textGroup, int textId, int extra, int kind, int costA, int costB, int costC) {
      this.kind = kind;
      this.power = kind;
      this.initialize(number, category, iconId, textId, textGroup, extra);
      this.costA = costA;
      this.costB = costB;
      this.costC = costC;
      this.level = 0;
   }

   /**
    * Sets only the common fields through initialize; kind, power, stats and costs keep whatever
    * the reused slot held.
    */
   final void configureBasic(int number, int category, int iconId, int textGroup, int textId, int extra) {
      this.initialize(number, category, iconId, textId, textGroup, extra);
   }

   final void setLocked(boolean locked) {
      this.locked = locked;
   }

   final void setOwned(boolean owned) {
      this.owned = owned;
   }

   final void setKind(int kind) {
      this.kind = kind;
   }

   final int getKind() {
      return this.kind;
   }

   final boolean isLocked() {
      return this.locked;
   }

   final boolean isOwned() {
      return this.owned;
   }

   final void setCategory(int category) {
      this.category = category;
   }

   final int getCategory() {
      return this.category;
   }

   final void setNumber(int number) {
      this.number = number;
   }

   final int getNumber() {
      return this.number;
   }

   final void setTextGroup(int textGroup) {
      this.textGroup = textGroup;
   }

   final int getTextGroup() {
      return this.textGroup;
   }

   final void setTextId(int textId) {
      this.textId = textId;
   }

   final int getTextId() {
      return this.textId;
   }

   final void setLevel(int level) {
      this.level = level;
   }

   final int getLevel() {
      return this.level;
   }

   final void setMaxLevel(int maxLevel) {
      this.maxLevel = maxLevel;
   }

   final int getMaxLevel() {
      return this.maxLevel;
   }

   /**
    * Has no upper bound of its own. WeaponScreen calls it only while getLevel() is below 3, so on
    * that path level runs from 0 to 3.
    */
   final void incrementLevel() {
      ++this.level;
   }

   final int getIconId() {
      return this.iconId;
   }

   final void setIconId(int iconId) {
      this.iconId = iconId;
   }

   final void setNameRow(int nameRow) {
      this.nameRow = nameRow;
   }

   final int getNameRow() {
      return this.nameRow;
   }

   final void setStatA(int statA) {
      this.statA = statA;
   }

   final int getStatA() {
      return this.statA;
   }

   final void setPower(int power) {
      this.power = power;
   }

   final int getPower() {
      return this.power;
   }

   final void setStatB(int statB) {
      this.statB = statB;
   }

   final int getStatB() {
      return this.statB;
   }

   final void setCostA(int costA) {
      this.costA = costA;
   }

   final int getCostA() {
      return this.costA;
   }

   final void setCostB(int costB) {
      this.costB = costB;
   }

   final int getCostB() {
      return this.costB;
   }

   final void setCostC(int costC) {
      this.costC = costC;
   }

   final int getCostC() {
      return this.costC;
   }

   /**
    * Returns the first slot whose owned flag is false in the table chosen by type: 0 for
    * materials, 1 for weapons, 2 for craftItems. It returns -1 when that table is full or when
    * type is not 0, 1 or 2; the break after each loop leads to the same return. Example: with
    * materials[0] and [1] owned and [2] free, type 0 returns 2.
    */
   static int findFreeIndex(int type) {
      int i;
      switch(type) {
      case 0:
         for(i = 0; i < GameState.materials.length; ++i) {
            if (!GameState.materials[i].owned) {
               return i;
            }
         }
         break;
      case 1:
         for(i = 0; i < GameState.weapons.length; ++i) {
            if (!GameState.weapons[i].owned) {
               return i;
            }
         }
         break;
      case 2:
         for(i = 0; i < GameState.craftItems.length; ++i) {
            if (!GameState.craftItems[i].owned) {
               return i;
            }
         }
      }

      return -1;
   }

   // Price from column 3 of the item's table row. Selling pays half of it.
   private int price;

   final void setPrice(int price) {
      this.price = price;
   }

   final int getPrice() {
      return this.price;
   }

   /**
    * Equipment values of the saved game record (GameResources.saveSnapshot / loadSnapshot); only
    * saved and loaded so far. owner is the role holding the item.
    */
   private boolean equipped;
   private int defense;
   private int hpBonus;
   private int mpBonus;
   private int speedBonus;
   private int hitBonus;
   private int dodgeBonus;
   private int critBonus;
   private int effect;
   private int effectValue;
   private int duration;
   int owner;

   final void setEquipped(boolean equipped) {
      this.equipped = equipped;
   }

   final boolean isEquipped() {
      return this.equipped;
   }

   final void setDefense(int defense) {
      this.defense = defense;
   }

   final int getDefense() {
      return this.defense;
   }

   final void setHpBonus(int hpBonus) {
      this.hpBonus = hpBonus;
   }

   final int getHpBonus() {
      return this.hpBonus;
   }

   final void setMpBonus(int mpBonus) {
      this.mpBonus = mpBonus;
   }

   final int getMpBonus() {
      return this.mpBonus;
   }

   final void setSpeedBonus(int speedBonus) {
      this.speedBonus = speedBonus;
   }

   final int getSpeedBonus() {
      return this.speedBonus;
   }

   final void setHitBonus(int hitBonus) {
      this.hitBonus = hitBonus;
   }

   final int getHitBonus() {
      return this.hitBonus;
   }

   final void setDodgeBonus(int dodgeBonus) {
      this.dodgeBonus = dodgeBonus;
   }

   final int getDodgeBonus() {
      return this.dodgeBonus;
   }

   final void setCritBonus(int critBonus) {
      this.critBonus = critBonus;
   }

   final int getCritBonus() {
      return this.critBonus;
   }

   final void setEffect(int effect) {
      this.effect = effect;
   }

   final int getEffect() {
      return this.effect;
   }

   final void setEffectValue(int effectValue) {
      this.effectValue = effectValue;
   }

   final int getEffectValue() {
      return this.effectValue;
   }

   final void setDuration(int duration) {
      this.duration = duration;
   }

   final int getDuration() {
      return this.duration;
   }
}
