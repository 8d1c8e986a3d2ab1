// Runs the packaged handoff script as BackgroundAudio does, against a stand-in document of two tracks.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const bridge = fs.readFileSync(path.join(__dirname, '../../main/res/raw/audio_handoff.js'), 'utf8').trim();

function track(id, playing) {
  return {dataset: {id, artist: 'Artist ' + id}, title: 'Track ' + id, src: 'https://app.example/' + id + '.mp3',
    currentSrc: 'https://app.example/' + id + '.mp3', paused: !playing, ended: false, loop: false,
    currentTime: 0, playbackRate: 1, volume: 1, play() { this.paused = false; }};
}

function page(...tracks) {
  const document = {querySelectorAll: (s) => (s === 'audio' ? tracks : [])};
  return (call) => vm.runInNewContext(bridge + call, {document});
}

test('capture and restore drive the page audio', () => {
  const a = track('a', false), b = track('b', true);
  b.currentTime = 12.5; b.playbackRate = 1.5; b.volume = 0.8; b.loop = true;
  const run = page(a, b);

  const state = JSON.parse(run('.capture()'));
  assert.deepStrictEqual({...state, queue: JSON.parse(state.queue)}, {
    url: 'https://app.example/b.mp3', position: 12.5, rate: 1.5, gain: 0.8, title: 'Track b',
    artist: 'Artist b', id: 'b', repeat: 'one', shuffle: false, queue: [
      {id: 'a', url: 'https://app.example/a.mp3', title: 'Track a', artist: 'Artist a'},
      {id: 'b', url: 'https://app.example/b.mp3', title: 'Track b', artist: 'Artist b'}]});

  b.paused = true;
  assert.strictEqual(run('.capture()'), null);

  assert.strictEqual(run('.restore("a", "3:7", 42.5, true)'), true);
  assert.strictEqual(a.currentTime, 42.5);
  assert.strictEqual(a.paused, false);
  a.currentTime = 50;
  assert.strictEqual(run('.restore("a", "3:7", 42.5, true)'), true);
  assert.strictEqual(a.currentTime, 50);
  assert.strictEqual(run('.restore("c", "3:8", 1, true)'), false);
});
