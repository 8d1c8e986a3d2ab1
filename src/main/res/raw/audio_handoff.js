/*
 * The page side of the audio handoff. BackgroundAudio evaluates this text afresh on every call, as
 * the prefix of ".capture()" or ".restore(id, token, seconds, playing)", so it is one expression
 * that keeps nothing of its own between calls and no semicolon may end it. It only reads and drives
 * the page's <audio> elements.
 */
(function () {
  function tracks() {
    return Array.prototype.slice.call(document.querySelectorAll('audio'));
  }
  return {
    // The first playing element as a JSON string, with the page's tracks as the queue; null when
    // none plays.
    capture: function () {
      var all = tracks();
      var m = all.filter(function (a) { return !a.paused && !a.ended && a.currentSrc; })[0];
      if (!m) return null;
      var queue = all.filter(function (a) { return a.dataset.id; }).map(function (a) {
        return {id: a.dataset.id, url: a.currentSrc || a.src, title: a.title, artist: a.dataset.artist};
      });
      // Missing fields are left out, so the app's own defaults apply.
      return JSON.stringify({url: m.currentSrc, position: m.currentTime, rate: m.playbackRate,
        gain: m.volume, title: m.title || undefined, artist: m.dataset.artist, id: m.dataset.id,
        queue: JSON.stringify(queue), repeat: m.dataset.repeat || (m.loop ? 'one' : 'off'),
        shuffle: m.dataset.shuffle === 'true'});
    },
    // Takes back the native session of track id; the token marks the offer on the element, so a
    // repeated offer answers true without seeking again.
    restore: function (id, token, position, playing) {
      var m = tracks().filter(function (a) { return a.dataset.id === id; })[0];
      if (!m) return false;
      if (m.__sarvRestoreToken !== token) {
        m.__sarvRestoreToken = token;
        m.currentTime = position;
        if (playing) m.play();
      }
      return true;
    }
  };
})()
