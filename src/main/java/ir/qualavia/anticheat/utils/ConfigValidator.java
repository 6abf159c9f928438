/*
 * Checks the plugin's loaded config under "checks" and returns every problem it finds as a list of
 * messages, rather than stopping at the first one. validate first checks the generic keys of each
 * child section (enabled, violations, action), then calls the bound helpers for specific checks.
 * validatePositiveDouble and validateRange both use isNumeric, and both return without a message
 * when the check's section or the key is absent. As a result, only keys that are actually present
 * are ever judged.
 */
package ir.qualavia.anticheat.utils;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Sanity-checks {@code config.yml} so that typos or malformed values are
 * reported as one complete list of problems.
 */
public final class ConfigValidator
{

	/**
	 * Actions are compared after upper-casing, so "kick" or "Ban" in the config passes.
	 */
	private static final Set<String> VALID_ACTIONS = Set.of("WARN", "KICK", "BAN");

	private ConfigValidator()
	{
	}

	/** Returns a human-readable problem list, or an empty list if the config looks sane. */
	public static List<String> validate(QualaviaAntiCheat plugin)
	{
		List<String> problems = new ArrayList<>();
		ConfigurationSection checks = plugin.getConfig().getConfigurationSection("checks");

		if (checks == null)
		{
			problems.add("'checks' section is missing entirely from config.yml.");
			return problems; // nothing else can be meaningfully checked
		}

		// Generic per-check sanity: enabled is a boolean, action name valid, violations a positive integer.
		for (String checkName : checks.getKeys(false))
		{
			String base = "checks." + checkName + ".";
			ConfigurationSection section = checks.getConfigurationSection(checkName);
			if (section == null)
			{
				problems.add(base + " is not a section (expected enabled/action/violations/... under it).");
				continue;
			}

			// An absent key is not reported; only a present value that is not a boolean is.
			if (section.isSet("enabled") && !section.isBoolean("enabled"))
			{
				problems.add(base + "enabled must be true/false, found: " + section.get("enabled"));
			}

			// isInt rejects values such as 2.5 or the string "3", and the sign test rejects 0 or
			// -1.
			if (section.isSet("violations") && (!section.isInt("violations") || section.getInt("violations") <= 0))
			{
				problems.add(base + "violations must be a positive whole number, found: " + section.get("violations"));
			}

			if (section.isSet("action"))
			{
				Object raw = section.get("action");
				// String.valueOf never fails on a null or non-string value, so the instanceof test
				// is what rejects a number such as 5.
				String action = String.valueOf(raw).toUpperCase();
				if (!(raw instanceof String) || !VALID_ACTIONS.contains(action))
				{
					problems.add(base + "action must be one of WARN/KICK/BAN, found: " + raw);
				}
			}
		}

		// Per-check value bounds.
		validatePositiveDouble(checks, "Speed", "max-speed", problems);
		validatePositiveDouble(checks, "Fly", "max-rise", problems);
		validatePositiveDouble(checks, "NoFall", "min-fall", problems);

		validatePositiveDouble(checks, "Reach", "base-reach", problems);
		validateRange(checks, "Reach", "max-ping-compensation", 0.0, 10.0, problems);

		validateXray(checks, problems);

		return problems;
	}

	private static void validatePositiveDouble(ConfigurationSection checks, String check, String key, List<String> problems)
	{
		ConfigurationSection section = checks.getConfigurationSection(check);
		if (section == null || !section.isSet(key))
		{
			return;
		}
		// A string such as "fast" fails isNumeric, while 0 or -0.5 fails the sign test.
		if (!isNumeric(section, key) || section.getDouble(key) <= 0)
		{
			problems.add("checks." + check + "." + key + " must be a positive number, found: " + section.get(key));
		}
	}

	private static void validateRange(ConfigurationSection checks, String check, String key, double min, double max, List<String> problems)
	{
		ConfigurationSection section = checks.getConfigurationSection(check);
		if (section == null || !section.isSet(key))
		{
			return;
		}
		// With the NaN fallback, both bound comparisons are false for a non-number, so isNumeric
		// is what reports it. The bounds are inclusive: in the range 0 to 1, 1.0 passes and 1.2 is
		// reported.
		double v = section.getDouble(key, Double.NaN);
		if (!isNumeric(section, key) || v < min || v > max)
		{
			problems.add("checks." + check + "." + key + " must be between " + min + " and " + max + ", found: " + section.get(key));
		}
	}

	private static boolean isNumeric(ConfigurationSection section, String key)
	{
		// isLong is included so that integers too large for an int still count as numeric.
		return section.isInt(key) || section.isDouble(key) || section.isLong(key);
	}

	private static void validateXray(ConfigurationSection checks, List<String> problems)
	{
		ConfigurationSection xray = checks.getConfigurationSection("Xray");
		if (xray == null)
		{
			return;
		}

		if (xray.isSet("tracked-ores"))
		{
			for (String name : xray.getStringList("tracked-ores"))
			{
				// A null result means the name matches no Material, so the entry is reported.
				if (Material.matchMaterial(name) == null)
				{
					problems.add("checks.Xray.tracked-ores contains '" + name
							+ "', which is not a known Bukkit Material name - it will silently never be tracked.");
				}
			}
		}

		// The ratio must lie between 0.0 and 1.0 inclusive.
		validateRange(checks, "Xray", "max-dug-ore-ratio", 0.0, 1.0, problems);
		validatePositiveDouble(checks, "Xray", "window-seconds", problems);
		validatePositiveDouble(checks, "Xray", "vein-separation-distance", problems);
		validatePositiveDouble(checks, "Xray", "direct-path-ratio-threshold", problems);
	}
}
