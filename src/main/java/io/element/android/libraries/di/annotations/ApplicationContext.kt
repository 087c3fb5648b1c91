package io.element.android.libraries.di.annotations

/** Marks the Context that is the Application's. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ApplicationContext
