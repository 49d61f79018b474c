package unnamed;

/**
 * One hero. The own stats (max HP and MP, strength, vitality, magic, spirit, speed) come from
 * help/player.txt, grow on level-up and are kept by the save. attack, defense, magicAttack and
 * magicDefense are the own stats plus what the hero wears: the weapon adds to attack, the armour
 * to defense, the shoes to magicDefense and the ornament to magicAttack. Each slot holds an index
 * into its table, or -1 when empty.
 */
public final class Equipment {
	/** 金钱（全队共用） */
	public static int gold;
	public Core.GameManager game;
	public byte index;
	public String name;
	public byte heroClass;
	public String className;
	public String portraitName;
	public byte inParty;
	public byte level;
	public short exp;
	public int nextExp;
	public short hp, maxHp, mp, maxMp;
	public short strength, vitality, magic, spirit, speed;
	public short attack, defense, magicAttack, magicDefense;
	/** Kept by the save; no rule reads them. */
	public short evasion, accuracy, critical, bonus;
	public byte skillCount;
	public byte[] skillIds;
	public byte weaponSlot, armorSlot, shoeSlot, accessorySlot;
	public String weaponName, armorName, shoeName, accessoryName;

	public Equipment(Core.GameManager game) {
		this.game = game;
	}

	/** A new game starts with full HP and MP: the file gives the hero's max HP as hp. */
	public final void setup() {
		maxHp = hp;
		mp = maxMp;
	}

	/** Works out the worn stats, the slot names and the exp the next level needs. */
	public final void resetData() {
		attack = strength;
		defense = vitality;
		magicDefense = spirit;
		magicAttack = magic;
		weaponName = armorName = shoeName = accessoryName = "没有";
		if (weaponSlot != -1) {
			attack += game.weapons[weaponSlot].attack;
			weaponName = game.weapons[weaponSlot].name;
		}
		if (armorSlot != -1) {
			defense += game.armors[armorSlot].defense;
			armorName = game.armors[armorSlot].name;
		}
		if (shoeSlot != -1) {
			magicDefense += game.shoes[shoeSlot].effect;
			shoeName = game.shoes[shoeSlot].name;
		}
		if (accessorySlot != -1) {
			magicAttack += game.ornaments[accessorySlot].attack;
			accessoryName = game.ornaments[accessorySlot].name;
		}
		nextExp = GameData.experienceThresholds[level];
	}

	/** HP and MP back to full. */
	public final void restore() {
		hp = maxHp;
		mp = maxMp;
	}
}
