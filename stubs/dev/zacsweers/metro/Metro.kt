// Stand-in for the metro DI annotations (metro's compiler is not served): annotations only, the app builds its graph by hand.
package dev.zacsweers.metro

import kotlin.reflect.KClass

annotation class Inject

abstract class AppScope private constructor()

annotation class ContributesBinding(val scope: KClass<*>)

annotation class ContributesTo(val scope: KClass<*>)

annotation class SingleIn(val scope: KClass<*>)
