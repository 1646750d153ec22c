/*
 * Checks CommunityApi's fetch and vote calls against the servers that StubServers.start() brings
 * up before each test. StubServers.tally reads the server-side count, which shows whether a vote
 * request was really made. The tests cover an unknown channel, a null or non-voting state, a
 * down-vote with its confirmation text, and a vote the server turns down.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CommunityApiTest {
    @Before
    public void start() {
        StubServers.start();
    }

    @Test
    public void unknownChannelsAndNonVotingStatesMakeNoRequest() throws Exception {
        // fetchState throws for a channel it does not know, while sendVote on a null state makes
        // no request and returns a dubstep state that cannot vote.
        assertThrows(IllegalArgumentException.class, () -> CommunityApi.fetchState("rock"));
        CommunityState none = CommunityApi.sendVote(null, 1);
        assertEquals("dubstep", none.channel);
        assertFalse(none.canVote);
        CommunityState state = CommunityApi.fetchState("chillstep");
        // A chillstep state cannot vote, so sendVote returns it still unable to vote, and the
        // tally for its song stays at 0.
        assertFalse(CommunityApi.sendVote(state, 2).canVote);
        assertEquals(0, StubServers.tally("chillstep", state.songId));
    }

    @Test
    public void fetchedStateVotesAndGetsTheConfirmation() throws Exception {
        CommunityState state = CommunityApi.fetchState("dubstep");
        assertTrue(state.canVote);
        assertEquals(StubServers.currentSongId("dubstep"), state.songId);
        assertTrue(state.cookie.startsWith("radio_voter="));
        int before = StubServers.tally("dubstep", state.songId);
        CommunityState voted = CommunityApi.sendVote(state, -1);
        assertEquals(before - 1, StubServers.tally("dubstep", state.songId));
        assertEquals("down", voted.reaction);
        assertTrue(voted.confirmation.startsWith("AzuraCast potwierdził: "));
        assertTrue(voted.confirmation.endsWith(", waga " + (5 + before - 1) + "."));
    }

    @Test
    public void rejectedVoteKeepsTheSongButStopsVoting() throws Exception {
        CommunityState state = CommunityApi.fetchState("dubstep");
        // Copies the fetched state but puts 32 x characters as the fifth argument and an empty
        // confirmation. The server then rejects the vote, and the result keeps the song, stops
        // voting and carries a message.
        CommunityState forged = new CommunityState(state.channel, state.songId, state.reaction, state.cookie,
            "x".repeat(32), state.message, "", true);
        CommunityState result = CommunityApi.sendVote(forged, 1);
        assertFalse(result.canVote);
        assertEquals(state.songId, result.songId);
        assertFalse(result.message.isEmpty());
        assertEquals("", result.confirmation);
    }
}
