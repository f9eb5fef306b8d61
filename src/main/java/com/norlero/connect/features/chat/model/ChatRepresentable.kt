/*
 * Declares an empty marker interface, which ChatEvent implements, with no members.
 */
package com.norlero.connect.features.chat.model

interface ChatRepresentable
