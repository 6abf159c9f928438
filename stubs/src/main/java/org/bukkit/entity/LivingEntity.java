// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.entity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private static final Set<Material> CLIMBABLE = Set.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT, Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT);

    private final double eyeHeight;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    protected boolean handRaised;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean canPickupItems;
    private boolean removeWhenFarAway;

    protected LivingEntity(Location location, double width, double height, double eyeHeight, UUID uuid) {
        super(location, width, height, uuid);
        this.eyeHeight = eyeHeight;
    }

    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.add(new org.bukkit.util.Vector(0, eyeHeight, 0));
        return eye;
    }

    /**
     * Replaces any effect of the same type and always returns true; Paper merges it with the
     * active effect, keeping the stronger amplifier, and can refuse it.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    /**
     * Effects never run out in this stub; Paper removes one when its duration ends.
     */
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    public boolean isClimbing() {
        return CLIMBABLE.contains(location.getBlock().getType());
    }

    /** The stand-in has no elytra, swimming pose or trident. */
    public boolean isGliding() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isRiptiding() { return false; }
    public boolean isHandRaised() { return handRaised; }

    public void setAI(boolean ai) { this.ai = ai; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public void setCanPickupItems(boolean canPickupItems) { this.canPickupItems = canPickupItems; }
    public void setRemoveWhenFarAway(boolean removeWhenFarAway) { this.removeWhenFarAway = removeWhenFarAway; }
}
