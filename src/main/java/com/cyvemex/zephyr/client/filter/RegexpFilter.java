/*
 * Judges incoming notices by matching one chosen notice field (class, instance, sender or
 * recipient) against a case-insensitive regular expression, with the result inverted when negative
 * is set. Settings come from the constructors, from a SaveInfo through setFromSaveInfo, or from
 * Swing controls. For the controls, configure builds them in a container, and configureFinished
 * reads them back and then drops them through discard, so configureFinished must follow configure.
 * getSaveInfo keeps the pattern's source text so it can be compiled again later.
 */
package com.cyvemex.zephyr.client.filter;

import com.cyvemex.zephyr.client.notices.Notice;

import java.awt.Container;
import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RegexpFilter implements INoticeFilter
{
	/**
	 * These values double as combo-box indexes in configure and select the notice field in filter.
	 */
	public static final int		CLASS				= 0;
	public static final int		INSTANCE			= 1;
	public static final int		SENDER				= 2;
	public static final int		RECIPIENT			= 3;

	protected Pattern			pattern;
	protected int				target;
	protected boolean			negative;

	private JComboBox			targetCombo;
	private JTextField			patternField;
	private JComboBox			typeCombo;

	/**
	 * Holds the filter settings as plain values, with the pattern kept as its source string so
	 * setFromSaveInfo can compile it again.
	 */
	public static class SaveInfo
	{
		public SaveInfo(boolean negative, String pattern, int target)
		{
			super();
			this.negative = negative;
			this.pattern = pattern;
			this.target = target;
		}

		public SaveInfo()
		{
			super();
		}

		private int		target;
		private String	pattern;
		private boolean	negative;

		/**
		 * @return Returns the negative.
		 */
		public boolean isNegative()
		{
			return negative;
		}

		/**
		 * @param negative The negative to set.
		 */
		public void setNegative(boolean negative)
		{
			this.negative = negative;
		}

		/**
		 * @return Returns the pattern.
		 */
		public String getPattern()
		{
			return pattern;
		}

		/**
		 * @param pattern The pattern to set.
		 */
		public void setPattern(String pattern)
		{
			this.pattern = pattern;
		}

		/**
		 * @return Returns the target.
		 */
		public int getTarget()
		{
			return target;
		}

		/**
		 * @param target The target to set.
		 */
		public void setTarget(int target)
		{
			this.target = target;
		}
	}

	/**
	 * Used by toString; a value outside 0..3 yields the text "INTERNAL ERROR" rather than failing.
	 */
	public static String targetToString(int target)
	{
		switch (target)
		{
			case CLASS :
				return "CLASS";
			case INSTANCE :
				return "INSTANCE";
			case RECIPIENT :
				return "RECIPIENT";
			case SENDER :
				return "SENDER";
			default :
				return "INTERNAL ERROR";
		}
	}

	/**
	 * Leaves pattern null, so filter, toString and getSaveInfo need a pattern from
	 * setFromSaveInfo, configureFinished or setPattern first.
	 */
	public RegexpFilter()
	{}

	public RegexpFilter(int target, String regexp)
	{
		this(target, regexp, false);
	}

	public RegexpFilter(
		int target,
		String regexp,
		boolean negative)
	{
		this.target = target;
		// Case-insensitive, so "zephyr" matches the class "Zephyr"; invalid regex text throws
		// PatternSyntaxException.
		pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
		this.negative = negative;
	}

	public String toString()
	{
		// For example, SENDER, "bob.*" and negative true give: exclude if SENDER matches "bob.*".
		return (negative ? "exclude" : "include")
			+ " if "
			+ targetToString(target)
			+ " matches \""
			+ pattern.pattern()
			+ '"';
	}

	public Object getSaveInfo()
	{
		return new SaveInfo(negative, pattern.pattern(), target);
	}

	/**
	 * @see com.cyvemex.zephyr.client.filter.INoticeFilter#setFromSaveInfo(java.lang.Object)
	 */
	public void setFromSaveInfo(Object o)
	{
		// Any other object, including null, is ignored and leaves the current settings unchanged.
		if (o instanceof SaveInfo)
		{
			SaveInfo saveInfo = (SaveInfo) o;
			pattern = Pattern.compile(saveInfo.getPattern(), Pattern.CASE_INSENSITIVE);
			target = saveInfo.getTarget();
			negative = saveInfo.isNegative();
		}
	}

	public void configure(Container c)
	{
		// entries are ordered by target constant, since the selected index is used as the target
		targetCombo =
			new JComboBox(new String[] {"CLASS", "INSTANCE", "SENDER", "RECIPIENT" });
		patternField = new JTextField();
		typeCombo = new JComboBox(new String[] {"Include", "Exclude" });

		// Zero rows with two columns lets the grid grow as needed, placing each label beside its
		// control.
		c.setLayout(new GridLayout(0, 2));
		c.add(new JLabel("Target:"));
		c.add(targetCombo);
		c.add(new JLabel("Pattern:"));
		c.add(patternField);
		c.add(new JLabel("Type:"));
		c.add(typeCombo);
	}

	public void configureFinished()
	{
		target = targetCombo.getSelectedIndex();
		// Invalid text throws here after target has already changed, leaving negative as it was
		// and the controls not yet discarded.
		pattern = Pattern.compile(patternField.getText(), Pattern.CASE_INSENSITIVE);
		// Index 1 is "Exclude" in the combo built by configure.
		negative = typeCombo.getSelectedIndex() == 1;
		
		// After this, configure must run again before another configureFinished, since the
		// controls are gone.
		discard();
	}
	
	public void discard()
	{
		targetCombo = null;
		patternField = null;
		typeCombo = null;
	}	

	/**
	 * @see com.cyvemex.zephyr.client.filter.INoticeFilter#filterTimes()
	 */
	public int filterTimes()
	{
		// Only INCOMING is reported; filter itself never reads its filterTime argument.
		return INCOMING;
	}

	public boolean filter(Notice n, int filterTime)
	{
		String matchString = null;

		switch (target)
		{
			case CLASS :
				matchString = n.getZclass();
				break;
			case INSTANCE :
				matchString = n.getInstance();
				break;
			case SENDER :
				matchString = n.getSender();
				break;
			case RECIPIENT :
				matchString = n.getRecipient();
				break;
		}

		// matches() needs the whole field to match, so "bob" does not match "bobby". The XOR flips
		// the result when negative: a match with negative true returns false.
		Matcher matcher = pattern.matcher(matchString);
		return matcher.matches() ^ negative;
	}

	/**
	 * @return Returns the negative.
	 */
	public boolean isNegative()
	{
		return negative;
	}
	/**
	 * @param negative The negative to set.
	 */
	public void setNegative(boolean negative)
	{
		this.negative = negative;
	}
	/**
	 * @return Returns the pattern.
	 */
	public Pattern getPattern()
	{
		return pattern;
	}
	/**
	 * @param pattern The pattern to set.
	 */
	public void setPattern(Pattern pattern)
	{
		// The caller's flags are kept as given; case-insensitivity is not forced here as it is in
		// the constructors.
		this.pattern = pattern;
	}
	/**
	 * @return Returns the target.
	 */
	public int getTarget()
	{
		return target;
	}
	/**
	 * @param target The target to set.
	 */
	public void setTarget(int target)
	{
		this.target = target;
	}
}
