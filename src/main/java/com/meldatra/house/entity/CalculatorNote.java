/*
 * Code-table entry carrying a parent code, two names, a code value, a spelling and a sort number
 * sn. Sorting uses only sn, while equals and hashCode compare all six fields, so two notes with
 * the same sn compare as 0 yet can still be unequal.
 */
package com.meldatra.house.entity;

import android.support.annotation.NonNull;

public class CalculatorNote implements Comparable<CalculatorNote> {

	/**
	 * 上级编码
	 */
	private String parentCode;
	/**
	 * 名称
	 */
	private String codeName;
	/**
	 * 名称2
	 */
	private String codeName2;
	/**
	 * 编码值
	 */
	private String codeValue;
	private String zhSpell;
	//标签排序
	private int sn;

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public String getCodeName2() {
		return codeName2;
	}

	public void setCodeName2(String codeName2) {
		this.codeName2 = codeName2;
	}

	public String getCodeValue() {
		return codeValue;
	}

	public void setCodeValue(String codeValue) {
		this.codeValue = codeValue;
	}

	public String getZhSpell() {
		return zhSpell;
	}

	public void setZhSpell(String zhSpell) {
		this.zhSpell = zhSpell;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CalculatorNote that = (CalculatorNote) o;

		if (sn != that.sn) return false;
		// parentCode and codeValue are dereferenced directly, so both must be non-null on this
		// object; the three name fields tolerate null.
		if (!parentCode.equals(that.parentCode)) return false;
		if (codeName != null ? !codeName.equals(that.codeName) : that.codeName != null) return false;
		if (codeName2 != null ? !codeName2.equals(that.codeName2) : that.codeName2 != null) return false;
		if (!codeValue.equals(that.codeValue)) return false;
		return zhSpell != null ? zhSpell.equals(that.zhSpell) : that.zhSpell == null;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields as equals with the usual 31 multiplier, so parentCode and
		// codeValue must be non-null here too.
		int result = parentCode.hashCode();
		result = 31 * result + (codeName != null ? codeName.hashCode() : 0);
		result = 31 * result + (codeName2 != null ? codeName2.hashCode() : 0);
		result = 31 * result + codeValue.hashCode();
		result = 31 * result + (zhSpell != null ? zhSpell.hashCode() : 0);
		result = 31 * result + sn;
		return result;
	}

	@Override
	public String toString() {
		return "CalculatorNote{" +
				"parentCode='" + parentCode + '\'' +
				", codeName='" + codeName + '\'' +
				", codeName2='" + codeName2 + '\'' +
				", codeValue='" + codeValue + '\'' +
				", zhSpell='" + zhSpell + '\'' +
				", sn=" + sn +
				'}';
	}

	@Override
	public int compareTo(@NonNull CalculatorNote o) {
		// Subtraction gives the order: sn 3 against 7 yields -4, placing this note first. With
		// values far apart, such as Integer.MIN_VALUE against 1, the difference overflows and the
		// sign flips.
		return sn - o.sn;
	}
}
