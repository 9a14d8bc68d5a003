package fr.belmerix.gind.event.producer;

/**
 * A resource manager of a notification producer (none is used yet).
 */
public interface ResourcesManager {
}
