// Stand-in for Koin 0.9's loggers (not served by any registry): only what the app calls.
package org.koin.log

interface Logger

class EmptyLogger : Logger
