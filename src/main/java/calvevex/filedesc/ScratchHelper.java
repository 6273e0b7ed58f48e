package calvevex.filedesc;

/**
 * Scratch helper that N2kModelLoader creates while loading; it holds nothing.
 */
class ScratchHelper {
}
