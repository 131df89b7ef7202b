/*
 * Converts between a text format pattern (sections split by ";", with tokens such as "#,##0.00",
 * "[red]" and "@") and a set of editable properties. applyPattern lowercases the text and passes
 * it through a fixed chain of initAs* parsers; the first one that accepts it sets the type code
 * and that type's fields, and the custom parser accepts anything left over. Each setter stores its
 * value and calls generatePattern only when the current type reads that value, rebuilding the
 * pattern through the matching to*Pattern method. Static tables of display texts and patterns line
 * up by index. Static blocks, which run in textual order, build the regular expressions the
 * parsers match against.
 */
package kd.bos.designer.property.print;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.StringUtils;

/**
 *	Parses a format pattern into its type and properties, and rebuilds the pattern when a property changes.
 */
public class FormatModel
{
	
	/**
	 * Type codes. Each value is also the index into typeTexts, cardTypes and the formatType map,
	 * and the value generatePattern switches on.
	 */
	static final int GENERAL=0;
	static final int NUMBER=1;
	static final int CURRENCY=2;
	static final int ACCOUNT=3;
	static final int DATE=4;
	static final int TIME=5;
	static final int PERCENT=6;
	static final int FRACTION=7;
	static final int SCIENCE=8;
	static final int TEXT=9;
	static final int SPECIAL =10;
	static final int CUSTOM =11;
	
	/**
	 * Display names of the twelve types in type-code order; getMLS hands back the loaded text
	 * unchanged, so its key argument has no effect.
	 */
	static final String[] typeTexts={
		getMLS("itemNormal",ResManager.loadKDString("常规", "FormatModel_0", "bos-designer-plugin", new Object[0])),
		getMLS("itemNumber",ResManager.loadKDString("数值", "FormatModel_1", "bos-designer-plugin", new Object[0])),
		getMLS("itemMoney",ResManager.loadKDString("货币", "FormatModel_2", "bos-designer-plugin", new Object[0])),
		getMLS("itemAccountant",ResManager.loadKDString("会计专用", "FormatModel_3", "bos-designer-plugin", new Object[0])),
		getMLS("itemDate",ResManager.loadKDString("日期", "FormatModel_4", "bos-designer-plugin", new Object[0])),
		getMLS("itemTime",ResManager.loadKDString("时间", "FormatModel_5", "bos-designer-plugin", new Object[0])),
		getMLS("itemPercent",ResManager.loadKDString("百分比", "FormatModel_6", "bos-designer-plugin", new Object[0])),
		getMLS("itemFraction",ResManager.loadKDString("分数", "FormatModel_7", "bos-designer-plugin", new Object[0])),
		getMLS("itemScience",ResManager.loadKDString("科学记数", "FormatModel_8", "bos-designer-plugin", new Object[0])),
		getMLS("itemText",ResManager.loadKDString("文本", "FormatModel_9", "bos-designer-plugin", new Object[0])),
		getMLS("itemSpecial",ResManager.loadKDString("特殊", "FormatModel_10", "bos-designer-plugin", new Object[0])),
		getMLS("itemCustom",ResManager.loadKDString("自定义", "FormatModel_11", "bos-designer-plugin", new Object[0]))
	};
	/**
	 * Card name per type code, with the same length and order as typeTexts; number, currency,
	 * accounting, percent and scientific all map to "number", so those types share one card.
	 */
	static final String[] cardTypes=
	{"general","number","number","number","date","time","number","fraction","number","text","special","custom"};
	//货币符号
	static final String[] currencySymbols={"¥","$","\"US$\"","\u20ac","\u00a3"};
	/**
	 * Display forms of currencySymbols at the same index; they differ only for US$, which is
	 * quoted in patterns and bare here.
	 */
	static final String[] currencyTexts={"¥","$","US$","\u20ac","\u00a3"};


	/**
	 * Sample renderings for the date styles: 22 entries lined up by index with datePatterns, so
	 * one dateIndex selects both.
	 */
	static final String[] dateTexts={
		"2001-3-14",
		"2001/3/14",
		ResManager.loadKDString("二〇〇一年三月十四日", "FormatModel_20", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("二〇〇一年三月", "FormatModel_21", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("三月十四日", "FormatModel_22", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("2001年3月14日", "FormatModel_23", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("2001年3月", "FormatModel_24", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("3月14日", "FormatModel_25", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("星期四", "FormatModel_26", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("四", "FormatModel_27", "bos-designer-plugin", new Object[0]),
		"2001-3-14 8:55 AM", "2001-3-14 8:55",
		"01-3-14",
		"3-14",
		"3-14-01",
		"03-14-01", "14-Mar",  "14-Mar-01",
        "Mar-01",  "March-01",
        "M", 
        "M-01"
	};

	/**
	 * Display texts for the nine fraction styles, lined up by index with fractionPatterns.
	 */
	static final String[] fractionTexts={
		getMLS("fractionOne",ResManager.loadKDString("分母为一位数1/4", "FormatModel_34", "bos-designer-plugin", new Object[0])),
		getMLS("fractionTwo",ResManager.loadKDString("分母为两位数21/25", "FormatModel_35", "bos-designer-plugin", new Object[0])),
		getMLS("fractionTree",ResManager.loadKDString("分母为三位数312/943", "FormatModel_36", "bos-designer-plugin", new Object[0])),
		getMLS("fractionFour",ResManager.loadKDString("以2为分母1/2", "FormatModel_37", "bos-designer-plugin", new Object[0])),
		getMLS("fractionFive",ResManager.loadKDString("以4为分母2/4", "FormatModel_38", "bos-designer-plugin", new Object[0])),
		getMLS("fractionSix",ResManager.loadKDString("以8为分母4/8", "FormatModel_39", "bos-designer-plugin", new Object[0])),
		getMLS("fractionSeven",ResManager.loadKDString("以16为分母8/16", "FormatModel_40", "bos-designer-plugin", new Object[0])),
		getMLS("fractionEight",ResManager.loadKDString("以10为分母3/10", "FormatModel_41", "bos-designer-plugin", new Object[0])),
		getMLS("fractionNine",ResManager.loadKDString("百分之几30/100", "FormatModel_42", "bos-designer-plugin", new Object[0]))
	};

	/**
	 * Display texts for the five special styles, lined up by index with specialPatterns.
	 */
	static final String[] specialTexts={
		getMLS("postalcode",ResManager.loadKDString("邮政编码", "FormatModel_47", "bos-designer-plugin", new Object[0])),
		getMLS("ChineseLowercase",ResManager.loadKDString("中文小写数字", "FormatModel_48", "bos-designer-plugin", new Object[0])),
		getMLS("ChineseUppercase",ResManager.loadKDString("中文大写数字", "FormatModel_49", "bos-designer-plugin", new Object[0])),
		getMLS("ChineseUSDStyle",ResManager.loadKDString("中文美元样式", "FormatModel_50", "bos-designer-plugin", new Object[0])),
		getMLS("ChineseRMBStyle",ResManager.loadKDString("中文人民币样式", "FormatModel_51", "bos-designer-plugin", new Object[0]))
	};

	/**
	 * Seven time samples, lined up by index with timePatterns.
	 */
	static final String[] timeTexts={
		"8:55:10 AM",
		"8:55",
		"8:55 AM",
		"8:55:10",
		ResManager.loadKDString("8时55分", "FormatModel_31", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("8时55分10秒", "FormatModel_32", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("八时五十五分", "FormatModel_33", "bos-designer-plugin", new Object[0])
	};

	/**
	 * Type code to display name, filled from typeTexts in the static block below.
	 */
	static final Map<Integer,String> formatType=new HashMap<>();
	/**
	 * Special pattern text to display name; its keys are loaded from the same resource keys as
	 * specialPatterns, so they equal those pattern strings.
	 */
	static final Map<String,LocaleString> specialFormat=new HashMap<>();
	
	static{
		// These locals reload the resource keys specialPatterns uses, which makes the map keys
		// match the pattern entries.
		String specialFormat000000 = ResManager.loadKDString("邮政编码", "FormatModel_47", "bos-designer-plugin", new Object[0]);
		String specialFormat0DBNum1G = ResManager.loadKDString("[DBNum1]G/通用格式", "FormatModel_43", "bos-designer-plugin", new Object[0]);
		String specialFormat0DBNum2G = ResManager.loadKDString("[DBNum2]G/通用格式", "FormatModel_44", "bos-designer-plugin", new Object[0]);
		String specialFormat0dollar = ResManager.loadKDString("[Dollar]0.00;[Dollar](负数)0.00", "FormatModel_45", "bos-designer-plugin", new Object[0]);
		String specialFormat0Rmb = ResManager.loadKDString("[Rmb]0.00;[Rmb](负数)0.00", "FormatModel_46", "bos-designer-plugin", new Object[0]);
		// Keys 0 to 11 match the type codes because typeTexts is in type-code order.
		for(int i=0;i<typeTexts.length;i++)
			formatType.put(i,typeTexts[i]);
		
		specialFormat.put("000000",new LocaleString(specialFormat000000));
		specialFormat.put(specialFormat0DBNum1G,new LocaleString(getMLS("ChineseLowercase",ResManager.loadKDString("中文小写数字", "FormatModel_48", "bos-designer-plugin", new Object[0])))); 
		specialFormat.put(specialFormat0DBNum2G,new LocaleString(getMLS("ChineseUppercase",ResManager.loadKDString("中文大写数字", "FormatModel_49", "bos-designer-plugin", new Object[0])))); 
		specialFormat.put(specialFormat0dollar,new LocaleString(getMLS("ChineseUSDStyle",ResManager.loadKDString("中文美元样式", "FormatModel_50", "bos-designer-plugin", new Object[0])))); 
		specialFormat.put(specialFormat0Rmb,new LocaleString(getMLS("ChineseRMBStyle",ResManager.loadKDString("中文人民币样式", "FormatModel_51", "bos-designer-plugin", new Object[0])))); 
	}

	/**
	 * The key is ignored and the given text is returned as is.
	 */
	static String getMLS(String key, String text) {
		return text;
	}

	static final String getGeneral() {return generalPattern;}

	static final String getGeneralDate() {return datePatterns[0];}

	static final String getGeneralPercent() {return "0%";}

	static final String getGeneralScience() {return "0.00E00";}

	static final String getGeneralTime() {return "h:mm";}

	/**
	 * Puts the symbol after the negative bracket and at the front, e.g. "$" gives
	 * "$#,##0.00;[red]($#,##0.00)"; the bracket is inserted into first, so the front insert does
	 * not shift it.
	 */
	static final String getGeneralCurrency(String currencySymbol) {
		StringBuilder sb=new StringBuilder("#,##0.00;[red](#,##0.00)");
		sb.insert(sb.indexOf("(")+1,currencySymbol);
		sb.insert(0,currencySymbol);
		return sb.toString();
	}
	/*
	 *类型
	 */

	int getType() {return _type;}

	/**
	 * Only a real change does work; a negative code is stored without regenerating, so the pattern
	 * keeps its old text.
	 */
	void setType(int type) {
		if (_type!=type){
			_type=type;

			if (_type>=0){
				generatePattern();
			}
		}
	}
	/*
	 * 几种格式化一有的属性
	 *  1、decNums属性(数值，货币，会计，百分比，科学)
	 */

	int getDecNums() {return decNums;}

	/**
	 * The count is always stored, but only the five types whose generators read decNums rebuild
	 * now; other types pick it up when setType later switches to one of them.
	 */
	void setDecNums(int num) {
		if (num!=decNums){
			decNums=num;
			if (_type==NUMBER || _type==CURRENCY ||
				_type==ACCOUNT || _type==PERCENT ||_type==SCIENCE){
					generatePattern();
			}
		}
	}
	/*
	 *  2、currencyIndex属性(货币，会计)
	 */

	int getCurrencyIndex() {return currencyIndex;}

	/**
	 * generatePattern indexes currencySymbols with this value for currency and accounting, so it
	 * must stay within 0 to 4 for those types.
	 */
	void setCurrencyIndex(int i) {
		if (i!=currencyIndex){
			currencyIndex=i;

			if (_type==CURRENCY || _type==ACCOUNT){
				generatePattern();
			}
		}
	}
	/*
	 *  3、hasGroupSep属性(数值)
	 */

	boolean hasGroupSep() {return hasGroupSep;}

	/**
	 * Only the number type reads this flag; the currency generator forces grouping on its own.
	 */
	void setHasGroupSep(boolean b) {
		if (hasGroupSep!=b){
			hasGroupSep=b;

			if (_type==NUMBER){
				generatePattern();
			}
		}
	}
	/*
	 *  4、tailZero属性(数值，货币，会计，百分比，科学)
	 */

	boolean isTailZero() {return tailZero;}

	/**
	 * The parsers also call this; mid-parse it may regenerate from the previous type, but
	 * applyPattern's final setPattern replaces that text.
	 */
	void setTailZero(boolean b) {
		if (tailZero!=b){
			tailZero=b;

			if (_type==NUMBER || _type==ACCOUNT ||
				_type==PERCENT || _type==CURRENCY ||
				_type==SCIENCE){
				generatePattern();
			}
		}
	}
	/*
	 *  5、zeroStr属性(数值，货币)
	 */

	String getZeroString() {return _zeroStr;}

	/**
	 * Unlike the other setters there is no equality check, so every call regenerates for number or
	 * currency; the string becomes a third ";" section, and an empty or null one is left out by
	 * toNumberPattern.
	 */
	void setZeroString(String str) {
		_zeroStr=str;
		if (_type==NUMBER || _type==CURRENCY){
			generatePattern();
		}
	}
	/*
	 *  6、negativeIndex属性(负数)
	 */

	int getNegativeIndex() {return negativeIndex;}

	/**
	 * Style code 0 to 7 (see toNumberPattern); only number and currency rebuild, because the
	 * accounting negative section is fixed.
	 */
	void setNegativeIndex(int i) {
		if (i!=negativeIndex){
			negativeIndex=i;

			if (_type==NUMBER ||_type==CURRENCY){
				generatePattern();
			}
		}
	}
	/*
	 *  7、dateIndex属性(日期)
	 */

	int getDateIndex() {return dateIndex;}

	/**
	 * The date generator reads datePatterns[dateIndex] directly, so the value must be within 0 to
	 * 21.
	 */
	void setDateIndex(int i) {
		if (i!=dateIndex){
			dateIndex=i;

			if (_type==DATE){
				generatePattern();
			}
		}
	}
	/*
	 *  8、timeIndex属性(时间)
	 */

	int getTimeIndex() {return timeIndex;}

	/**
	 * Must be within 0 to 6, the range of timePatterns, which the time generator indexes directly.
	 */
	void setTimeIndex(int i) {
		if (i!=timeIndex){
			timeIndex=i;

			if (_type==TIME){
				generatePattern();
			}
		}
	}
	/*
	 *  9、fractionIndex属性(分数)
	 */

	int getFractionIndex() {return fractionIndex;}

	/**
	 * Must be within 0 to 8, the range of fractionPatterns, which the fraction generator indexes
	 * directly.
	 */
	void setFractionIndex(int i) {
		if (i!=fractionIndex){
			fractionIndex=i;

			if (_type==FRACTION){
				generatePattern();
			}
		}
	}

	int getSpecialIndex() {return specialIndex;}

	/**
	 * Must be within 0 to 4, the range of specialPatterns, which the special generator indexes
	 * directly.
	 */
	void setSpecialIndex(int i) {
		if (i!=specialIndex){
			specialIndex=i;

			if (_type==SPECIAL){
				generatePattern();
			}
		}
	}
	/*
	 * 构造函数
	 */
	FormatModel(String pattern){
		// Defaults come first, so any field the matching parser does not set keeps its default
		// value.
		initDefaults();
		applyPattern(pattern);
	}

	/**
	 * Starts as the general type with the defaults set in initDefaults.
	 */
	FormatModel(){
		initDefaults();
	}
	/*
	 * 获取整体pattern；其它属性变化时，整体pattern随之更新
	 */

	String getPattern(){return _pattern;}
	//由于其它属性变化而引起的pattern自动变化(调用者为此类)，重新设置pattern并不能真的使类相应于pattern
	private void setPattern(String pattern){_pattern=pattern;}
	/*
	 * 设置pattern,根据pattern分析出对应的各个属性（常规，数值，货币，...）的值
	 */
	void applyPattern(String pattern){
		// A null or empty pattern is parsed as the general pattern.
		if(StringUtils.isEmpty(pattern))
			pattern=generalPattern;
		
		// Reset so a zero section or "^" flag from an earlier pattern does not carry into this
		// parse.
		_zeroStr="";
		tailZero=false;
		// Lowercasing lets the regexes be written in lower case ("[red]", "e00"); the stored
		// pattern is also the lowercased text.
		pattern=pattern.toLowerCase();
		
		// Order matters: number and currency accept only 2 or 3 sections, so the four-section
		// accounting pattern falls through to initAsAccount; custom always accepts, so the final
		// else is never reached.
		if (initAsGeneral(pattern)){}
		else if (initAsNumber(pattern)){}
		else if (initAsCurrency(pattern)){}
		else if (initAsAccount(pattern)){}
		else if (initAsDate(pattern)){}
		else if (initAsTime(pattern)){}
		else if (initAsPercent(pattern)){}
		else if (initAsFraction(pattern)){}
		else if (initAsScience(pattern)){}
		else if (initAsText(pattern)){}
		else if (initAsSpecial(pattern)){}
		else if (initAsCustom(pattern)){}
		else{}
		// Stores the lowercased input rather than a regenerated text, overwriting whatever a
		// setTailZero call wrote during parsing.
		setPattern(pattern);
	}
	/*
	 * 将pattern分析为常规
	 */
	private boolean initAsGeneral(String pattern){
		// The comparison ignores case because the input has already been lowercased.
		if (generalPattern.equalsIgnoreCase(pattern)){
			_type=GENERAL;
			return true;
		}
		else
			return false;
	}
	/*
	 * 将pattern分析为数值
	 */
	private boolean initAsNumber(String pattern){
		//分区
		String[] strs=pattern.split(";");
		// Only positive;negative or positive;negative;zero forms qualify, and the third section is
		// kept as the zero text.
		if (strs.length>3 || strs.length<2)
			return false;
		if (strs.length==3){
			_zeroStr=strs[2];
		}
		//处理指数位数（不足指数，则往前补零）
		int j=strs[0].indexOf('^');
		// A "^" counts only at the very start of the first section; it is stripped so the regexes
		// never see it.
		if (j==0){
			setTailZero(true);
			strs[0]=strs[0].substring(1,strs[0].length());

		}

		// The zero section is dropped here, so the regexes only need to cover the positive and
		// negative sections.
		pattern=strs[0]+";"+strs[1];

		// Styles are tried from 7 down to 0; the first match becomes negativeIndex, and a match on
		// the grouped form sets hasGroupSep.
		for(int i=numRegs.length-1;i>=0 ;i--){
			boolean b1=pattern.matches(numRegs[i]);
			boolean b2=pattern.matches(groupNumRegs[i]);

			if (b1 || b2){
				int t1=pattern.indexOf(".");
				int t2=pattern.indexOf(";");
				int t3=pattern.lastIndexOf(".");
				int t4=pattern.lastIndexOf("0");
				// Exactly one "." means only one section has decimals, so the pattern is rejected.
				if (t1==t3 && t1>=0)

					return false;
				if (t1==-1){//整数
					negativeIndex=i;
					decNums=0;
					hasGroupSep=b2;
					_type=NUMBER;
					return true;
				}
				// Decimal counts must agree. For "0.00;-0.00": t1=1, t2=4, so the positive section
				// has 2 decimals; t3=6, t4=8, so the negative section has 2.
				if (t2-t1-1!=t4-t3)
					return false;
				negativeIndex=i;
				decNums=t4-t3;
				hasGroupSep=b2;
				_type=NUMBER;
				return true;
			}
		}
		return false;
	}
	/*
	 * 将pattern分析为货币
	 */
	private boolean initAsCurrency(String pattern){
		//分区
		String[] strs=pattern.split(";");
		if (strs.length>3 || strs.length<2)
			return false;
		if(strs.length==3)
			_zeroStr=strs[2];

		//处理指数位数（不足指数，则往前补零）
		int j=strs[0].indexOf('^');
		if (j==0){
			setTailZero(true);
			strs[0]=strs[0].substring(1);

		}

		pattern=strs[0]+";"+strs[1];

		// Currency regexes exist only for negative styles 0 to 4.
		for(int i=currencyRegs.length-1;i>=0 ;i--){
			if (pattern.matches(currencyRegs[i])){
				int t1=pattern.indexOf(".");
				int t2=pattern.indexOf(";");
				int t3=pattern.lastIndexOf(".");
				int t4=pattern.lastIndexOf("0");
				if (t1==t3 && t1>=0)
					return false;
				//小数点是-1，说明货币要取整,
				if (t1==-1){//整数
					negativeIndex=i;
					decNums=0;
					// The symbol is everything before the first "#".
					currencyIndex=getCurrencyIndex(pattern.substring(0,pattern.indexOf("#")));
					_type=CURRENCY;
					return true;
				}
				if (t2-t1-1!=t4-t3)
					return false;
				int t5=pattern.indexOf("#");
				String currSymbol=pattern.substring(0,t5);
				// The leading symbol must occur again later; in "¥#,##0.00;¥-#,##0.00" it is found
				// again at position 10, in the negative section.
				if (pattern.lastIndexOf(currSymbol)==0)
					return false;
				negativeIndex=i;
				decNums=t4-t3;

				currencyIndex=getCurrencyIndex(currSymbol);
				_type=CURRENCY;
				return true;
			}
		}
		return false;
	}
	/*
	 * 将pattern分析为会计
	 */
	private boolean initAsAccount(String pattern){
		// Only a leading "^" sets the flag, but replace then removes every "^", including the one
		// the generator puts in the negative section.
		int i=pattern.indexOf('^');

		// With tailZero the generator puts "^" in front of the negative section too.
		if (i==0){
			setTailZero(true);
			pattern=pattern.replace("^","");

		}
		if (pattern.matches(accountReg)){
			// t1 and t3 are the first "." in sections one and two, t2 and t4 end those sections,
			// and t5 and t6 bound the run of "?" in the zero section.
			int t1=pattern.indexOf(".");
			//只有会计情况可能出现小数点位数不同
			int t2=pattern.indexOf(";");
			int t3=pattern.indexOf(".",t2+1);
			int t4=pattern.indexOf(";",t2+1);
			int t5=pattern.indexOf("?");
			int t6=pattern.lastIndexOf("?");
			int dec1,dec2,dec3;
			// A "." past the first ";" belongs to a later section, so the first section counts 0
			// decimals.
			if (t1==-1 || t1>t2)
				dec1=0;
			else
				dec1=t2-t1-1;

			if (t3==-1 || t3>t4)
				dec2=0;
			else
				dec2=t4-t3-1;

			// dec3 is the length of the "?" run, e.g. "??" gives 6-5+1=2 when t5=5 and t6=6.
			if (t5==-1)
				dec3=0;
			else
				dec3=t6-t5+1;
			// All three sections must agree on the decimal count; a zero section without "?", such
			// as the generated "¥* -", has none to compare.
			if (dec1!=dec2 || (t5!=-1 && dec1!=dec3))
				return false;
			//如果三个货币符号不同，则返回false
			int t7=pattern.indexOf("*");
			// Each section's symbol is the text from that section's start up to its "*"; in "¥*
			// #,##0.00;¥* -#,##0.00;¥* -;@" all three are "¥".
			int t8=pattern.indexOf("*",t7+1);
			int t9=pattern.indexOf("*",t8+1);
			String c1=pattern.substring(0,t7);
			String c2=pattern.substring(t2+1,t8);
			String c3=pattern.substring(t4+1,t9);
			if (c1.equalsIgnoreCase(c2) && c1.equalsIgnoreCase(c3)){
				_type=ACCOUNT;
				decNums=dec1;
				currencyIndex =getCurrencyIndex(c1);
				return true;
			}
		}
		return false;
	}
	/*
	 * 获取货币符号的编号
	 */

	private int getCurrencyIndex(String symbol){
		// Matching ignores case, which is needed because the parsed text is lowercase ("\"us$\"");
		// -1 means no symbol matched.
		for(int i=currencySymbols.length-1;i>=0;i--){
			if (currencySymbols[i].equalsIgnoreCase(symbol))
				return i;
		}
		return -1;
	}
	/*
	 * 将pattern分析为日期
	 */
	private boolean initAsDate(String pattern){
		// Only exact matches count; date patterns are fixed entries, not regexes.
		for(int i=datePatterns.length-1;i>=0;i--){
			if (datePatterns[i].equalsIgnoreCase(pattern)){
				dateIndex=i;
				_type=DATE;
				return true;
			}
		}
		return false;
	}
	/*
	 * 将pattern分析为时间
	 */
	private boolean initAsTime(String pattern){

		// Only exact matches count, against the fixed time entries.
		for(int i=timePatterns.length-1;i>=0;i--){
			if (timePatterns[i].equalsIgnoreCase(pattern)){
				timeIndex=i;
				_type=TIME;
				return true;
			}
		}
		return false;
	}
	/*
	 * 将pattern分析为百分比
	 */
	private boolean initAsPercent(String pattern){
		// The leading "^" is stripped before the regex test, as in the number parser.
		int i=pattern.indexOf('^');
		if (i==0){
			setTailZero(true);
			pattern=pattern.substring(1,pattern.length());
		}
		if (pattern.matches(percentReg)){
			_type=PERCENT;
			// The decimal count comes from the length: "0.00%" is 5 characters, giving 5-3=2, and
			// "0%" gives 0.
			if (pattern.length()==2)
				decNums=0;
			else
				decNums=pattern.length()-3;
			return true;
		}
		else
			return false;
	}
	/*
	 * 将pattern分析为分数
	 */
	private boolean initAsFraction(String pattern){
		// Only exact matches count, against the fixed fraction entries.
		for(int i=fractionPatterns.length-1;i>=0;i--){
			if (fractionPatterns[i].equalsIgnoreCase(pattern)){
				fractionIndex=i;
				_type=FRACTION;
				return true;
			}
		}
		return false;
	}
	/*
	 * 将pattern分析为科学
	 */
	private boolean initAsScience(String pattern){
		// The leading "^" is stripped before the regex test.
		int i=pattern.indexOf('^');
		if (i==0){
			setTailZero(true);
			pattern=pattern.substring(1,pattern.length());

		}
		// The input was lowercased, so a generated "0.00E00" arrives as "0.00e00"; 7-5 gives 2
		// decimals, and "0e00" gives 0.
		if (pattern.matches(scienceReg)){
			_type=SCIENCE;
			if (pattern.length()==4)
				decNums=0;
			else
				decNums=pattern.length()-5;
			return true;
		}
		else
			return false;
	}
	//文本
	private boolean initAsText(String pattern){
		// Only a pattern that is exactly "@" is text.
		if (textPattern.equalsIgnoreCase(pattern)){
			_type=TEXT;
			return true;
		}
		else
			return false;
	}
	/*
	 * 将pattern分析为特殊
	 */
	private boolean initAsSpecial(String pattern){

		// Only exact matches count, ignoring case, against the special entries.
		for(int i=specialPatterns.length-1;i>=0;i--){
			if (specialPatterns[i].equalsIgnoreCase(pattern)){
				specialIndex=i;
				_type=SPECIAL;
				return true;
			}
		}
		return false;
	}
	/*
	 * 将pattern分析为自定义
	 */
	private boolean initAsCustom(String pattern){
		// Catch-all: every other field is left as it was, and applyPattern stores the text as
		// typed (lowercased).
		_type=CUSTOM;
		return true;
	}

	/*
	 * 执行各类型初始化，相应的私有域初始化
	 */
	private void initDefaults(){
		// The pattern and type start as general, so a model built with no pattern is consistent
		// without calling applyPattern.
		setPattern(generalPattern); //常规

		_type=GENERAL; //常规

		decNums=2; //小数位

		currencyIndex=0; //货币

		hasGroupSep=false;

		// Style 3 is a plain minus sign, with no red tag and no brackets.
		negativeIndex=3; //负数

		dateIndex=0; //日期

		timeIndex=0; //时间

		fractionIndex=0; //分数

		specialIndex=0; //特殊

	}

	/*
	 *  根据类型和各属性值生成相应pattern
	 */
	private void generatePattern(){
		// CUSTOM keeps the stored text as is, and an unknown type code resets the pattern to
		// general.
		switch (_type){
		case GENERAL:
			setPattern(toGeneralPattern());
			break;

		case NUMBER:
			setPattern(toNumberPattern());
			break;

		case CURRENCY:
			setPattern(toCurrencyPattern());
			break;

		case ACCOUNT:
			setPattern(toAccountPattern());
			break;

		case DATE:
			setPattern(toDatePattern());
			break;

		case TIME:
			setPattern(toTimePattern());
			break;

		case PERCENT:
			setPattern(toPercentPattern());
			break;

		case FRACTION:
			setPattern(toFractionPattern());
			break;

		case SCIENCE:
			setPattern(toSciencePattern());
			break;

		case TEXT:
			setPattern(toTextPattern());
			break;

		case SPECIAL:
			setPattern(toSpecialPattern());
			break;
		case CUSTOM:
			break;
		default:
			setPattern(generalPattern);
			break;
		}
	}
	/*
	 *  判断负数是否带有负号
	 */
	private boolean hasNegativeSign(){return (negativeIndex>=3 && negativeIndex<=5);}
	/*
	 *  判断负数虽否带有括号
	 */
	private boolean hasBracket(){return (negativeIndex<=1 || negativeIndex==6);}
	/*
	 *  判断负数是否为红色
	 */
	private boolean isRed(){return ((negativeIndex%2)==0 || negativeIndex>=5);}
	/*
	 *  生成数值的pattern
	 */
	private String toNumberPattern(){
		// Builds the positive section first and then derives the negative section from it; e.g.
		// decNums=2, grouping on, style 3 gives "#,##0.00;-#,##0.00".
		StringBuilder sb=new StringBuilder();
		if (tailZero)
			sb.append("^");

		if (hasGroupSep)
			sb.append("#,##");
		sb.append('0');
		if (decNums>0)
			sb.append('.');
		for(int i=decNums-1;i>=0;i--){
			sb.append('0');
		}
		//负号符部分

		StringBuilder sb2=new StringBuilder();
		// The helpers decode the styles: 0 red and brackets, 1 brackets, 2 red, 3 minus, 4 red
		// minus, 5 red minus, 6 red brackets, 7 red. The tag is always written as "[Red]", so
		// styles 5, 6 and 7 produce the same text as 4, 0 and 2.
		if (isRed())
			sb2.append("[Red]");

		if (hasNegativeSign())
			sb2.append('-');

		if (hasBracket())
			sb2.append('(');
		//判断是否截掉左侧占符

		if (isTailZero()){
			// The negative section copies the positive text without its leading "^", so the "^"
			// appears only once, at the front.
			String str=sb.toString();
			str=str.substring(1);

			sb2.append(str); //左侧补零用

		}
		else
			sb2.append(sb);
		if (hasBracket())
			sb2.append(')');
		//连接正数与负数格式

		sb.append(';');
		sb.append(sb2);
		// The zero text becomes a third section only when it is non-empty.
		if (!StringUtils.isEmpty(_zeroStr)){
			sb.append(';');
			sb.append(_zeroStr);
		}
		return sb.toString();
	}
	/*
	 *  生成货币的pattern
	 *  在数值pattern（带分组分隔符）的正数部分开头（有"^"时在其后）和负数部分的数字前插入货币符号
	 */
	private String toCurrencyPattern(){
		// Currency always uses grouping; the flag is saved and restored so the number type's own
		// setting survives.
		boolean oldHasGS=hasGroupSep;

		hasGroupSep=true;
		String str=toNumberPattern();
		hasGroupSep=oldHasGS;
		String symbol=currencySymbols[currencyIndex];
		StringBuilder sb=new StringBuilder();
		sb.append(str);
		if (isTailZero())
			sb.insert(1,symbol); 		//保证在“^”后面插入
		else
			sb.insert(0,symbol);
		// With a minus style the symbol goes before "-#", giving "¥-#,##0.00"; otherwise
		// lastIndexOf("#,") is where the negative number starts, inside the bracket or after
		// "[Red]", e.g. "(¥#,##0.00)".
		if (hasNegativeSign())

			sb.insert(sb.indexOf("-#"),symbol);
		else
			sb.insert(sb.lastIndexOf("#,"),symbol);
		return sb.toString();
	}
	/*
	 *  生成特殊的pattern
	 */
	private String toSpecialPattern(){
		// Returns the fixed entry; specialIndex must be within the array's range.
		return specialPatterns[specialIndex];
	}
	/*
	 *  生成文本的pattern
	 */
	private String toTextPattern(){
		return textPattern;
	}
	/*
	 *  生成科学的pattern
	 */
	private String toSciencePattern(){
		// E.g. decNums=3 without tailZero gives "0.000E00".
		StringBuilder sb=new StringBuilder();
		if (tailZero)

			sb.append('^');
		sb.append('0');
		if (decNums>0)
			sb.append('.');
		for(int i=decNums-1;i>=0;i--)
			sb.append('0');
		sb.append("E00");
		return sb.toString();
	}
	/*
	 *  生成分数的pattern
	 */
	private String toFractionPattern(){
		return fractionPatterns[fractionIndex];
	}
	/*
	 *  生成百分比的pattern
	 */
	private String toPercentPattern(){
		// E.g. decNums=1 with tailZero gives "^0.0%".
		StringBuilder sb=new StringBuilder();
		if (tailZero)
			sb.append('^');
		sb.append('0');
		if (decNums>0)
			sb.append('.');
		for(int i=decNums-1;i>=0;i--){
			sb.append('0');
		}
		sb.append('%');
		return sb.toString();
	}
	/*
	 *  生成会计的pattern
	 */
	private String toAccountPattern(){
		// E.g. "¥" with decNums=2 gives "¥* #,##0.00;¥* -#,##0.00;¥* -;@", whose zero section is
		// the symbol and a dash and whose text section is "@".
		String symbol=currencySymbols[currencyIndex];
		StringBuffer sb=new StringBuffer();
		if (tailZero)
			sb.append('^');
		sb.append(symbol);
		sb.append("* #,##0");
		if (decNums>0)
			sb.append('.');
		for(int i=decNums-1;i>=0;i--)
			sb.append('0');
		sb.append(";");
		StringBuffer sb2=new StringBuffer();
		sb2.append(sb);
		// The offset skips the symbol, "*" and the space; with a leading "^" the copy is one
		// character longer, so the minus lands before the space ("^¥*- #,##0.00"), which
		// accountReg still accepts.
		sb2.insert(symbol.length()+2,'-');
		sb.append(sb2);
		sb.append(symbol);
		sb.append("* -");
		sb.append(";");
		sb.append("@");
		return sb.toString();
	}
	/*
	 *  生成常规的pattern
	 */
	private String toGeneralPattern(){
		return generalPattern;
	}
	/*
	 *  生成日期的pattern
	 */
	private String toDatePattern(){
		return datePatterns[dateIndex];
	}
	/*
	 *  生成时间的pattern
	 */
	private String toTimePattern(){
		return timePatterns[timeIndex];
	}



	/**
	 * Case-insensitive check against the special entries, usable without an instance.
	 */
	public static boolean isSpecialFormat(String format) {
		for(int i=specialPatterns.length-1;i>=0;i--){
			if (specialPatterns[i].equalsIgnoreCase(format))
			return true;
		}
		return false;
	}
	
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String NUMBER_CARD = "number";
	private static final String EURO_SIGN = "€";
	private static final String POUND_SIGN = "£";

	
	/**
	 * Used literally in the regexes; "#" and "," are not special characters.
	 */
	private static final String groupSepPattern="#,##";
	/**
	 * Matches "0", or "0" followed by any one character (the "." is unescaped), then "0" and any
	 * further zeros; the {1} quantifiers change nothing.
	 */
	private static final String numberReg="(0|0(.0){1}[0]*){1}";
	/**
	 * The brackets are escaped so the regex matches the literal "[red]" tag in lowercased text.
	 */
	private static final String redPattern="\\[red\\]";
	//[红色]

	private static final String	localizedRedPattern=ResManager.loadKDString("\\[红色\\]", "FormatModel_12",BOS_DESIGNER_PLUGIN, new Object[0]);

	//常规


	private static final String generalPattern=ResManager.loadKDString("G/通用格式", "FormatModel_13",BOS_DESIGNER_PLUGIN, new Object[0]);
	//数值的正则表达式，下标为负数类型编号

	private static final String[] numRegs=new String[8];





	/**
	 * Same eight styles as numRegs, with "#,##" in front of each number part; the slot index is
	 * the negativeIndex style.
	 */
	private static final String[] groupNumRegs=new String[8];

	static{
		// Each block clears the builder and stores one regex; the blocks run out of index order,
		// so the slot number, not the position, defines the style. E.g. numRegs[3] is numberReg,
		// ";", "-", numberReg, which matches "0.00;-0.00".
		StringBuilder sb=new StringBuilder();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append(redPattern);
		sb.append('\\');
		sb.append('(');
		sb.append(numberReg);
		sb.append('\\');
		sb.append(')');
		numRegs[0]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append(localizedRedPattern);
		sb.append('\\');
		sb.append('(');
		sb.append(numberReg);
		sb.append('\\');
		sb.append(')');
		numRegs[6]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append('\\');
		sb.append('(');
		sb.append(numberReg);
		sb.append('\\');
		sb.append(')');
		numRegs[1]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append(redPattern);
		sb.append(numberReg);
		numRegs[2]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append(localizedRedPattern);
		sb.append(numberReg);
		numRegs[7]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append('-');
		sb.append(numberReg);
		numRegs[3]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append(redPattern);
		sb.append('-');
		sb.append(numberReg);
		numRegs[4]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(numberReg);
		sb.append(';');
		sb.append(localizedRedPattern);
		sb.append('-');
		sb.append(numberReg);
		numRegs[5]=sb.toString();
		//各类型各负数pattern的正则表达式(包括组分隔符)

		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append(redPattern);
		sb.append('\\');
		sb.append('(');
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append('\\');
		sb.append(')');
		groupNumRegs[0]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append(localizedRedPattern);
		sb.append('\\');
		sb.append('(');
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append('\\');
		sb.append(')');

		groupNumRegs[6]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append('\\');
		sb.append('(');
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append('\\');
		sb.append(')');
		groupNumRegs[1]=sb.toString();


		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append(redPattern);
		sb.append(groupSepPattern);
		sb.append(numberReg);
		groupNumRegs[2]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append(localizedRedPattern);
		sb.append(groupSepPattern);
		sb.append(numberReg);
		groupNumRegs[7]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append('-');
		sb.append(groupSepPattern);
		sb.append(numberReg);
		groupNumRegs[3]=sb.toString();

		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append(redPattern);
		sb.append('-');
		sb.append(groupSepPattern);
		sb.append(numberReg);
		groupNumRegs[4]=sb.toString();


		sb.delete(0,sb.length());
		sb.append(groupSepPattern);
		sb.append(numberReg);
		sb.append(';');
		sb.append(localizedRedPattern);
		sb.append('-');
		sb.append(groupSepPattern);
		sb.append(numberReg);
		groupNumRegs[5]=sb.toString();
	}


	//货币

	private static final String[] currencyRegs=new String[5];
	/**
	 * Assigned once in the static block below, which must run after groupNumRegs is filled.
	 */
	private static final String accountReg;

	static{
		// An alternation of the five symbols, used both at the pattern start and inside the
		// negative section.
		String currencySymbReg;
		// Regex-escaped forms of currencySymbols; US$ is written in lower case and quoted because
		// the parsed text is lowercased.
		String[] regSymbols={"¥","\\$","\"us\\$\"","\u20ac","\u00a3"};
		StringBuilder sb=new StringBuilder();
		sb.append('(');
		for(int i=4;i>=1;i--){
			sb.append(regSymbols[i]);
			sb.append('|');
		}
		sb.append(regSymbols[0]);
		sb.append(')');
		sb.append('{');
		sb.append('1');
		sb.append('}');
		currencySymbReg=sb.toString();

		sb=new StringBuilder(groupNumRegs[0]);
		// The symbol goes inside the bracket for styles 0 and 1, after the red tag for styles 2
		// and 4, and after ";" for the minus style 3, plus in front of the whole pattern.
		sb.insert(sb.indexOf("(#")+1,currencySymbReg);
		sb.insert(0,currencySymbReg);
		currencyRegs[0]=sb.toString();

		sb=new StringBuilder(groupNumRegs[1]);
		sb.insert(sb.indexOf("(#")+1,currencySymbReg);
		sb.insert(0,currencySymbReg);
		currencyRegs[1]=sb.toString();

		sb=new StringBuilder(groupNumRegs[2]);
		sb.insert(sb.indexOf("]#")+1,currencySymbReg);
		sb.insert(0,currencySymbReg);
		currencyRegs[2]=sb.toString();

		sb=new StringBuilder(groupNumRegs[3]);
		sb.insert(sb.indexOf(";")+1,currencySymbReg);
		sb.insert(0,currencySymbReg);
		currencyRegs[3]=sb.toString();

		sb=new StringBuilder(groupNumRegs[4]);
		sb.insert(sb.indexOf("]-")+1,currencySymbReg);
		sb.insert(0,currencySymbReg);
		currencyRegs[4]=sb.toString();

		sb=new StringBuilder();
		// Accounting regex: symbol, "*", grouped number; then symbol, "*", minus and grouped
		// number; then symbol, "*", an optional minus and any run of "?"; then "@". A space may
		// follow the "*" and the minus, as in the generated "¥* #,##0.00;¥* -#,##0.00;¥* -;@".
		sb.append(currencySymbReg)
		.append('\\')
		.append("* ?")
		.append(groupSepPattern)
		.append(numberReg)
		.append(';');
		sb.append(currencySymbReg)
		.append('\\')
		.append("* ?")
		.append("- ?")
		.append(groupSepPattern)
		.append(numberReg)
		.append(';');
		sb.append(currencySymbReg)
		.append('\\')
		.append("* ?")
		.append("-?[?]*")
		.append(';');
		sb.append('@');
		accountReg=sb.toString();
	}

	/**
	 * Indexed by dateIndex; getGeneralDate returns entry 0. Several localized entries end in ";@",
	 * which gives them two sections.
	 */
	static final String[] datePatterns={
		"yyyy-m-d",
		"yyyy\\/m\\/d",
		ResManager.loadKDString("[DBNum1]yyyy年m月d日;@", "FormatModel_14", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("[DBNum1]yyyy年m月;@", "FormatModel_15", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("[DBNum1]m月d日;@", "FormatModel_16", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("yyyy年m月d日;@", "FormatModel_17", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("yyyy年m月;@", "FormatModel_18", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("m月d日;@", "FormatModel_19", "bos-designer-plugin", new Object[0]),
		"aaaa;@",
		"aaa;@",
		"yyyy-m-d h:mm AM/PM;@",
		"yyyy-m-d h:mm;@",
		"yy-m-d;@",
		"m-d;@",
		"m-d-yy;@",
		"mm-dd-yy;@",
		"d-mmm;@",
		"dd-mmm-yy;@",
		"mmm-yy;@",
		"mmmm-yy;@",
		"mmmmm;@",
		"mmmmm-yy;@"
	};
	/**
	 * Indexed by timeIndex; getGeneralTime returns "h:mm" rather than an entry of this array.
	 */
	public static final String[] timePatterns={
		"h:mm:ss AM/PM;@",
		"h:mm;@",
		"h:mm AM/PM;@",
		"h:mm:ss;@",
		ResManager.loadKDString("h时mm分;@", "FormatModel_28", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("h时mm分ss秒;@", "FormatModel_29", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("[DBNum1]h时mm分;@", "FormatModel_30", "bos-designer-plugin", new Object[0])
	};
	//不包括指数部分



	private static final String percentReg=numberReg+"%";




	/**
	 * Indexed by fractionIndex; each "?" in an entry stands for one digit place.
	 */
	static final String[] fractionPatterns=new String[]{
		"?/?",
		"??/??",
		"???/???",
		"?/2",
		"?/4",
		"?/8",
		"??/16",
		"?/10",
		"??/100"
	};
	//不包括指数部分






	private static final String scienceReg=numberReg+"e00";




	/**
	 * A pattern of only "@" marks the text type.
	 */
	private static final String textPattern="@";


	/**
	 * Indexed by specialIndex and also searched by isSpecialFormat; the localized entries come
	 * from the same resource keys as the specialFormat map keys.
	 */
	static final String[] specialPatterns=new String[]{
		"000000",
		ResManager.loadKDString("[DBNum1]G/通用格式", "FormatModel_43", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("[DBNum2]G/通用格式", "FormatModel_44", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("[Dollar]0.00;[Dollar](负数)0.00", "FormatModel_45", "bos-designer-plugin", new Object[0]),
		ResManager.loadKDString("[Rmb]0.00;[Rmb](负数)0.00", "FormatModel_46", "bos-designer-plugin", new Object[0])
	};
	//--------------------------------成员属性定义---------------------------------------
	private String _pattern;
	/**
	 * One of the type codes, or any int passed to setType; generatePattern switches on it.
	 */
	private int _type;
	/**
	 * Third ";" section for number and currency; reset to "" by applyPattern.
	 */
	private String _zeroStr;
	/**
	 * Decimal places used by number, currency, accounting, percent and scientific patterns.
	 */
	private int decNums;
	/**
	 * Index into currencySymbols, or -1 after parsing an unknown symbol.
	 */
	private int currencyIndex;
	/**
	 * Whether the number pattern uses "#,##" grouping; currency ignores it.
	 */
	private boolean hasGroupSep;
	/**
	 * Negative style 0 to 7, decoded by hasNegativeSign, hasBracket and isRed.
	 */
	private int negativeIndex;
	/**
	 * Index into datePatterns and dateTexts.
	 */
	private int dateIndex;
	/**
	 * Index into timePatterns and timeTexts.
	 */
	private int timeIndex;
	/**
	 * Index into fractionPatterns and fractionTexts.
	 */
	private int fractionIndex;
	/**
	 * Index into specialPatterns and specialTexts.
	 */
	private int specialIndex;
	/**
	 * Reset by applyPattern and set through setTailZero while parsing, and shows up as a leading
	 * "^" in generated patterns.
	 */
	private boolean tailZero;

}
