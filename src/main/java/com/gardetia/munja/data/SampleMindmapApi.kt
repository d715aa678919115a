/*
 * Provides a single prebuilt mind map that generate returns as Ok on every call, whatever topic or
 * token it is given. No request is sent and nothing is parsed, so the Unauthorized, OutOfScope and
 * Failure outcomes never arise from it. The map has the same MindMap, Branch and Leaf shape that
 * the HTTP-backed generate builds from a 200 reply.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.mindmap.Branch
import com.gardetia.munja.core.mindmap.Category
import com.gardetia.munja.core.mindmap.Leaf
import com.gardetia.munja.core.mindmap.MindMap
import com.gardetia.munja.core.ports.MindmapApi
import com.gardetia.munja.core.ports.MindmapGenerateOutcome

/**
 * A [MindmapApi] stand-in that returns one fixed demo map for any topic and
 * ignores `idToken` entirely. Mirrors [SampleFeedApi]'s role.
 */
class SampleMindmapApi : MindmapApi {

    /**
     * The requested topic is not used: asking for any subject still yields the map whose topic
     * field holds the sample's own title, and each call hands back the same SAMPLE object rather
     * than a new one.
     */
    override suspend fun generate(idToken: String, topic: String): MindmapGenerateOutcome =
        MindmapGenerateOutcome.Ok(SAMPLE)

    /**
     * SAMPLE lives in the companion object, so it is built once along with the class and can be
     * read as SampleMindmapApi.SAMPLE without creating an instance.
     */
    companion object {
        // Six branches, each with a different category (IDEA, OUTCOME, EVENT, PERSON, STRUCTURE
        // and CAUSE), a label, a detail and three or four leaves, 20 leaves in all (3+3+4+4+3+3).
        // The subtitle and every branch detail are set, so this sample only ever shows the
        // non-null side of those optional fields; nothing here tests how a missing subtitle or
        // detail is handled.
        val SAMPLE = MindMap(
            topic = "French Revolution",
            subtitle = "1789–1799",
            branches = listOf(
                Branch(
                    category = Category.IDEA,
                    label = "Ideas & ideals",
                    detail = "The Enlightenment values that fired the revolution.",
                    leaves = listOf(
                        Leaf("Liberty, equality, fraternity", "The rallying motto of the revolution."),
                        Leaf("Popular sovereignty", "Power belongs to the people, not the king."),
                        Leaf("Enlightenment thinkers", "Rousseau and Voltaire shaped revolutionary ideas."),
                    ),
                ),
                Branch(
                    category = Category.OUTCOME,
                    label = "Outcomes",
                    detail = "What the revolution changed.",
                    leaves = listOf(
                        Leaf("Monarchy abolished", "France became a republic in 1792."),
                        Leaf("Declaration of rights", "The 1789 Declaration of the Rights of Man."),
                        Leaf("Rise of Napoleon", "Napoleon seized power in 1799."),
                    ),
                ),
                Branch(
                    category = Category.EVENT,
                    label = "Key events",
                    detail = "The turning points of the revolution.",
                    leaves = listOf(
                        Leaf("Storming of the Bastille", "On 14 July 1789 a crowd seized the Bastille prison."),
                        Leaf("Tennis court oath", "Deputies vowed to write a constitution."),
                        Leaf("March on Versailles", "Women marched to demand bread and reform."),
                        Leaf("Reign of terror", "Mass executions under Robespierre, 1793 to 1794."),
                    ),
                ),
                Branch(
                    category = Category.PERSON,
                    label = "Key figures",
                    detail = "People who shaped events.",
                    leaves = listOf(
                        Leaf("Louis XVI", "The king executed in 1793."),
                        Leaf("Marie Antoinette", "The queen, a symbol of royal excess."),
                        Leaf("Robespierre", "Led the Reign of Terror."),
                        Leaf("Napoleon Bonaparte", "General who became emperor."),
                    ),
                ),
                Branch(
                    category = Category.STRUCTURE,
                    label = "Three estates",
                    detail = "How French society was divided.",
                    leaves = listOf(
                        Leaf("First estate, clergy", "The church, largely tax-exempt."),
                        Leaf("Second estate, nobility", "The nobles, also tax-exempt."),
                        Leaf("Third estate, commoners", "Everyone else, and they paid the taxes."),
                    ),
                ),
                Branch(
                    category = Category.CAUSE,
                    label = "Main causes",
                    detail = "Why the revolution began.",
                    leaves = listOf(
                        Leaf("Royal debt", "The crown was bankrupt after costly wars."),
                        Leaf("Unfair taxes", "Only the third estate paid most taxes."),
                        Leaf("Food shortages", "Bad harvests pushed bread prices up."),
                    ),
                ),
            ),
        )
    }
}
