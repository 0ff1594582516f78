package valvirel.core.armr.library;

import valvirel.core.trampolines.LibraryTrampoline;

public final class LibraryTrampolineImpl extends LibraryTrampoline {
    @Override
    protected void loadImpl(String library) {
        LibraryLoadingBackend.checkLoad(library);
    }
}
