// Stand-in for Expo's Promise, which the Expo runtime hands in: only the member called here.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
