/*
 * Callback contract; reload does nothing unless an implementer overrides it.
 */
package com.dev.com.advisorpro.client

interface IReload {
    fun reload() {}
}
