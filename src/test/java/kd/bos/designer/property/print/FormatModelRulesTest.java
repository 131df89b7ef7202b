/*
 * Checks FormatModel in both directions: parsing a pattern string sets the type, decimals,
 * currency, negative style, tail-zero flag and zero text, and setting those values then calling
 * getPattern rebuilds a pattern. The round-trip loops build a model with built(), take its
 * pattern, parse that into a fresh model and compare each setting. Patterns that do not fit a
 * type's shape come back as CUSTOM, and assertParsed then checks only the type and decimals.
 */
package kd.bos.designer.property.print;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** FormatModel: how each display-format type is parsed from a pattern and rebuilt from its settings. */
class FormatModelRulesTest {

	/** A model built by setting the type and settings, as the format form does. */
	static FormatModel built(int type, int dec, int currency, int negative, boolean tailZero) {
		// Setters run one by one on a default model, and getPattern is read afterwards, so the
		// rebuilt pattern is expected to reflect the last values set.
		FormatModel m = new FormatModel();
		m.setType(type);
		m.setDecNums(dec);
		m.setCurrencyIndex(currency);
		m.setNegativeIndex(negative);
		m.setTailZero(tailZero);
		return m;
	}

	static void assertParsed(String pattern, int type, int dec) {
		FormatModel m = new FormatModel(pattern);
		// The pattern doubles as the assertion message, so a failing case names itself.
		assertEquals(type, m.getType(), pattern);
		assertEquals(dec, m.getDecNums(), pattern);
	}

	@Test
	void numberPatternsGiveDecimalsGroupingNegativeStyleAndZeroText() {
		// The three zeros after the point give 3 decimals, the comma turns grouping on, and the
		// red bracketed negative section is style 0.
		FormatModel m = new FormatModel("#,##0.000;[Red](#,##0.000)");
		assertEquals(FormatModel.NUMBER, m.getType());
		assertEquals(3, m.getDecNums());
		assertTrue(m.hasGroupSep());
		assertEquals(0, m.getNegativeIndex());

		// The leading "^" is read as the tail-zero flag, "-0" in the second section is negative
		// style 3, and the third section is returned as the zero text with its quotes kept.
		m = new FormatModel("^0;-0;\"zero\"");
		assertEquals(FormatModel.NUMBER, m.getType());
		assertEquals(0, m.getDecNums());
		assertTrue(m.isTailZero());
		assertEquals(3, m.getNegativeIndex());
		assertEquals("\"zero\"", m.getZeroString());

		// the zero text is kept as a third section when the pattern is rebuilt
		m = built(FormatModel.NUMBER, 2, 0, 1, false);
		m.setZeroString(" ");
		// Worked: 2 decimals give "0.00", negative style 1 gives "(0.00)", and the single-space
		// zero text follows as the third section.
		assertEquals("0.00;(0.00); ", m.getPattern());

		// the localized red label keeps red and minus when the pattern is rebuilt
		m = new FormatModel("0.00;[红色]-0.00");
		// Style 5 is red with a minus; after the decimals change, the label is written out as
		// "[Red]".
		assertEquals(5, m.getNegativeIndex());
		m.setDecNums(3);
		assertEquals("0.000;[Red]-0.000", m.getPattern());

		// sections with different decimals, or decimals in one section only, are no number format
		assertParsed("0.00;-0.0", FormatModel.CUSTOM, 2);
		assertParsed("0.00;-0", FormatModel.CUSTOM, 2);
		// A single section with decimals is also CUSTOM, yet its decimal count is still reported.
		assertParsed("0.00", FormatModel.CUSTOM, 2);
	}

	@Test
	void currencyPatternsRoundTripWithSymbolDecimalsAndNegativeStyle() {
		// The loop covers every currency symbol, 0 and 2 decimals, and negative styles 1, 3 and 4.
		// Tail zero is set only for symbol 1, so the flag is checked on its own.
		for (int cur = 0; cur < FormatModel.currencySymbols.length; cur++) {
			for (int dec : new int[] {0, 2}) {
				for (int neg : new int[] {1, 3, 4}) {
					FormatModel m = built(FormatModel.CURRENCY, dec, cur, neg, cur == 1);
					FormatModel back = new FormatModel(m.getPattern());
					String p = m.getPattern();
					assertEquals(FormatModel.CURRENCY, back.getType(), p);
					assertEquals(cur, back.getCurrencyIndex(), p);
					assertEquals(dec, back.getDecNums(), p);
					assertEquals(neg, back.getNegativeIndex(), p);
					assertEquals(cur == 1, back.isTailZero(), p);
				}
			}
		}
		// Worked: symbol 1 is "$", 0 decimals give "#,##0", and style 3 puts the minus after the
		// symbol.
		assertEquals("$#,##0;$-#,##0", built(FormatModel.CURRENCY, 0, 1, 3, false).getPattern());
		assertEquals("$#,##0.00;[red]($#,##0.00)", FormatModel.getGeneralCurrency("$"));
		// the symbol must stand in the negative section too
		assertParsed("¥#,##0.00;-#,##0.00", FormatModel.CUSTOM, 2);
	}

	@Test
	void accountingPatternsRoundTripAndNeedTheSameSymbolAndDecimalsInAllSections() {
		// An accounting pattern has four sections: positive, negative, zero shown as symbol and
		// dash, and "@" for text, with "* " fill after the symbol.
		assertEquals("¥* #,##0.00;¥* -#,##0.00;¥* -;@", built(FormatModel.ACCOUNT, 2, 0, 3, false).getPattern());
		// Only type, symbol, decimals and tail zero are compared here. Tail zero is tied to the
		// 3-decimal case.
		for (int cur = 0; cur < FormatModel.currencySymbols.length; cur++) {
			for (int dec : new int[] {0, 3}) {
				FormatModel m = built(FormatModel.ACCOUNT, dec, cur, 3, dec == 3);
				FormatModel back = new FormatModel(m.getPattern());
				assertEquals(FormatModel.ACCOUNT, back.getType(), m.getPattern());
				assertEquals(cur, back.getCurrencyIndex(), m.getPattern());
				assertEquals(dec, back.getDecNums(), m.getPattern());
				assertEquals(dec == 3, back.isTailZero(), m.getPattern());
			}
		}
		// Both differ from the built accounting shape: no space after the fill and a "?" zero
		// section. The second also uses a different symbol in its negative section. They parse as
		// CUSTOM but still report 2 decimals.
		assertParsed("¥*#,##0.00;¥*-#,##0.00;¥*?;@", FormatModel.CUSTOM, 2);
		assertParsed("¥*#,##0.00;$*-#,##0.00;¥*??;@", FormatModel.CUSTOM, 2);
	}

	@Test
	void listedPatternsParseCaseInsensitivelyToTheirIndex() {
		// types and lists are parallel: entry t of one goes with entry t of the other.
		int[] types = {FormatModel.DATE, FormatModel.TIME, FormatModel.FRACTION, FormatModel.SPECIAL};
		String[][] lists = {FormatModel.datePatterns, FormatModel.timePatterns, FormatModel.fractionPatterns,
				FormatModel.specialPatterns};
		for (int t = 0; t < types.length; t++) {
			for (int i = 0; i < lists[t].length; i++) {
				FormatModel m = new FormatModel();
				m.setType(types[t]);
				// All four index setters get the same i. getPattern is expected to use only the
				// index that matches the set type.
				m.setDateIndex(i);
				m.setTimeIndex(i);
				m.setFractionIndex(i);
				m.setSpecialIndex(i);
				assertEquals(lists[t][i], m.getPattern());
				// the form's combo values are the lowercased patterns
				FormatModel back = new FormatModel(m.getPattern().toLowerCase());
				// The temporary array keeps the same order as types, so entry t is the index for
				// this type.
				int index = new int[] {back.getDateIndex(), back.getTimeIndex(), back.getFractionIndex(),
						back.getSpecialIndex()}[t];
				assertEquals(types[t], back.getType(), lists[t][i]);
				assertEquals(i, index, lists[t][i]);
			}
		}
		assertTrue(FormatModel.isSpecialFormat("000000"));
		assertFalse(FormatModel.isSpecialFormat("0000"));
	}

	@Test
	void percentAndSciencePatternsGiveDecimalsAndTailZero() {
		assertParsed("0%", FormatModel.PERCENT, 0);
		assertParsed("0.000%", FormatModel.PERCENT, 3);
		assertParsed("0E00", FormatModel.SCIENCE, 0);
		// The signed exponent "E+00" is CUSTOM, unlike the unsigned "E00" above.
		assertParsed("0.00E+00", FormatModel.CUSTOM, 2);
		FormatModel m = built(FormatModel.PERCENT, 1, 0, 3, true);
		// Tail zero adds a leading "^" here as it does for number patterns.
		assertEquals("^0.0%", m.getPattern());
		assertTrue(new FormatModel(m.getPattern()).isTailZero());
		m = built(FormatModel.SCIENCE, 2, 0, 3, false);
		assertEquals("0.00E00", m.getPattern());
		assertEquals(FormatModel.SCIENCE, new FormatModel(m.getPattern()).getType());
	}

	@Test
	void generalTextAndCustomPatterns() {
		// A null pattern gives GENERAL. An empty pattern yields the general pattern in lowercase.
		assertEquals(FormatModel.GENERAL, new FormatModel(null).getType());
		assertEquals(FormatModel.getGeneral().toLowerCase(), new FormatModel("").getPattern());
		assertEquals(FormatModel.TEXT, new FormatModel("@").getType());
		FormatModel m = new FormatModel("yyyy\"Q\"q");
		assertEquals(FormatModel.CUSTOM, m.getType());
		// custom keeps the pattern it was opened with (lowercased); settings do not rebuild it
		m.setDecNums(4);
		assertEquals("yyyy\"q\"q", m.getPattern());
		// a setting of another type leaves the pattern alone
		m = new FormatModel(FormatModel.datePatterns[3]);
		m.setDecNums(5);
		m.setCurrencyIndex(2);
		assertEquals(FormatModel.datePatterns[3].toLowerCase(), m.getPattern());
	}
}
