// Stand-in for android.arch.lifecycle:viewmodel, which no registry here serves: the support library
// 28 keeps its fragments' and loaders' state in these. Only the members it calls.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
