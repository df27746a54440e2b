#!/usr/bin/env python3
"""Stand-in for the station's adbd in the test world (stubs/): serves Debian's adb client on TCP
port 5555 without authentication. Services: shell (legacy and shell_v2, raw or pty; commands run as
root in the station root directory through chroot), sync (STAT, LIST, SEND, RECV), tcp:PORT
forwards inside the station's network namespace, root and reboot (all connections drop and the
port comes back after a few seconds). With ro.secure=1 in the station's build.prop, shells run as
the shell user (uid 2000) until `adb root` restarts adbd as root; a reboot ends that again.

Usage: adbd.py STATION_ROOT [PORT]
"""
import fcntl
import os
import pty
import queue
import socket
import struct
import subprocess
import sys
import termios
import threading
import time

ROOT = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 5555
CNXN, OPEN, OKAY, CLSE, WRTE = (struct.unpack("<I", name)[0] for name in (b"CNXN", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
VERSION, MAXDATA = 0x01000001, 256 * 1024
ENVIRONMENT = {"PATH": "/sbin:/bin:/usr/bin:/system/bin:/opt/bin", "HOME": "/root", "USER": "root"}
# adbd's own state, kept where the station's restart clears it: it runs as root since `adb root`.
ROOTED = os.path.join(ROOT, "tmp/adbd-root")


def as_root():
    return prop("ro.secure") != "1" or os.path.exists(ROOTED)


def prop(name):
    with open(os.path.join(ROOT, "system/build.prop")) as props:
        for line in props:
            if line.startswith(name + "="):
                return line.strip().split("=", 1)[1]
    return ""


class Stream:
    """One adb stream: input from the host's WRTEs, output split into WRTEs, each acknowledged."""

    def __init__(self, connection, local, remote):
        self.connection, self.local, self.remote = connection, local, remote
        self.incoming, self.acked, self.closed = queue.Queue(), threading.Semaphore(0), False
        self.pending = b""

    def read(self, size):
        while len(self.pending) < size:
            chunk = self.incoming.get()
            if chunk is None:
                raise EOFError
            self.pending += chunk
        data, self.pending = self.pending[:size], self.pending[size:]
        return data

    def read_some(self):
        if self.pending:
            data, self.pending = self.pending, b""
            return data
        return self.incoming.get()

    def write(self, data):
        for start in range(0, len(data), self.connection.maxdata):
            if self.closed:
                raise EOFError
            self.connection.send(WRTE, self.local, self.remote, data[start:start + self.connection.maxdata])
            self.acked.acquire()

    def close(self):
        if not self.closed:
            self.closed = True
            self.connection.send(CLSE, self.local, self.remote)
            self.connection.streams.pop(self.local, None)


class Connection:
    def __init__(self, sock, server):
        self.sock, self.server, self.lock = sock, server, threading.Lock()
        self.streams, self.next_id, self.maxdata = {}, 1, MAXDATA

    def send(self, command, arg0, arg1, data=b""):
        header = struct.pack("<6I", command, arg0, arg1, len(data), sum(data) & 0xffffffff, command ^ 0xffffffff)
        with self.lock:
            self.sock.sendall(header + data)

    def receive(self, size):
        data = b""
        while len(data) < size:
            chunk = self.sock.recv(size - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def serve(self):
        try:
            while True:
                command, arg0, arg1, length, _, _ = struct.unpack("<6I", self.receive(24))
                data = self.receive(length) if length else b""
                if command == CNXN:
                    self.maxdata = min(arg1, MAXDATA)
                    banner = "device::ro.product.name=%s;ro.product.model=%s;ro.product.device=%s;features=shell_v2,cmd" % (
                        prop("ro.product.name"), prop("ro.product.model"), prop("ro.product.device"))
                    self.send(CNXN, VERSION, MAXDATA, banner.encode())
                elif command == OPEN:
                    stream = Stream(self, self.next_id, arg0)
                    self.next_id += 1
                    self.streams[stream.local] = stream
                    self.send(OKAY, stream.local, arg0)
                    threading.Thread(target=self.run, args=(stream, data.rstrip(b"\0").decode()), daemon=True).start()
                elif command == OKAY and arg1 in self.streams:
                    self.streams[arg1].acked.release()
                elif command == WRTE and arg1 in self.streams:
                    self.streams[arg1].incoming.put(data)
                    self.send(OKAY, arg1, arg0)
                elif command == CLSE and arg1 in self.streams:
                    stream = self.streams.pop(arg1)
                    stream.closed = True
                    stream.incoming.put(None)
                    stream.acked.release()
        except (EOFError, OSError):
            pass
        finally:
            for stream in list(self.streams.values()):
                stream.closed = True
                stream.incoming.put(None)
                stream.acked.release()
            self.sock.close()

    def run(self, stream, service):
        try:
            if service.startswith("shell"):
                options, _, command = service.partition(":")
                shell(stream, options.split(",")[1:], command)
            elif service == "sync:":
                sync(stream)
            elif service.startswith("tcp:"):
                forward(stream, int(service[4:].split(":")[-1]))
            elif service == "root:" and as_root():
                stream.write(b"adbd is already running as root\n")
            elif service == "root:":
                open(ROOTED, "w").close()
                stream.write(b"restarting adbd as root\n")
                stream.close()
                self.server.restart(1)
            elif service.startswith("reboot:"):
                stream.close()
                self.server.restart(5, reboot=True)
            else:
                stream.write(b"unknown service " + service.encode())
        except (EOFError, OSError):
            pass
        stream.close()


def shell(stream, options, command):
    v2 = "v2" in options
    use_pty = "pty" in options or (not v2 and not command)
    argv = ["chroot"] + ([] if as_root() else ["--userspec=2000:2000"]) + [ROOT, "/bin/sh"] + (["-c", command] if command else ["-l"])
    environment = dict(ENVIRONMENT, TERM=next((o[5:] for o in options if o.startswith("TERM=")), "dumb"))
    if use_pty:
        master, slave = pty.openpty()
        process = subprocess.Popen(argv, stdin=slave, stdout=slave, stderr=slave, env=environment, start_new_session=True,
                                   preexec_fn=lambda: fcntl.ioctl(0, termios.TIOCSCTTY, 0))
        os.close(slave)
        output, input_fd = [(1, master)], master
    else:
        # Legacy shell has one output stream; shell_v2 keeps stderr apart.
        process = subprocess.Popen(argv, stdin=subprocess.PIPE, stdout=subprocess.PIPE,
                                   stderr=subprocess.PIPE if v2 else subprocess.STDOUT, env=environment, start_new_session=True)
        output = [(1, process.stdout.fileno())] + ([(2, process.stderr.fileno())] if v2 else [])
        input_fd = process.stdin.fileno()

    def packet(kind, data):
        stream.write(struct.pack("<BI", kind, len(data)) + data if v2 else data)

    def pump(kind, fd):
        try:
            while True:
                data = os.read(fd, 65536)
                if not data:
                    break
                packet(kind, data)
        except (OSError, EOFError):
            pass

    def feed():
        try:
            if not v2:
                while True:
                    data = stream.read_some()
                    if data is None:
                        break
                    os.write(input_fd, data)
                return
            while True:
                kind, length = struct.unpack("<BI", stream.read(5))
                data = stream.read(length)
                if kind == 0:
                    os.write(input_fd, data)
                elif kind == 4 and not use_pty:
                    os.close(input_fd)
                elif kind == 5 and use_pty:
                    rows, cols = (int(value) for value in data.decode().split(",")[0].split("x"))
                    fcntl.ioctl(master, termios.TIOCSWINSZ, struct.pack("HHHH", rows, cols, 0, 0))
        except (OSError, EOFError, ValueError):
            pass
        if process.poll() is None and stream.closed:
            os.killpg(process.pid, 9)

    threading.Thread(target=feed, daemon=True).start()
    pumps = [threading.Thread(target=pump, args=item) for item in output]
    for thread in pumps:
        thread.start()
    for thread in pumps:
        thread.join()
    code = process.wait()
    if use_pty:
        os.close(master)
    if v2:
        packet(3, bytes([code & 0xff]))


def station_path(path):
    return os.path.join(ROOT, path.lstrip("/"))


def sync(stream):
    def reply(kind, *numbers, data=b""):
        stream.write(kind + struct.pack("<%dI" % len(numbers), *numbers) + data)

    def fail(message):
        reply(b"FAIL", len(message), data=message.encode())

    while True:
        kind, length = struct.unpack("<4sI", stream.read(8))
        if kind == b"QUIT":
            return
        path = stream.read(length).decode()
        if kind == b"STAT":
            try:
                info = os.stat(station_path(path))
                reply(b"STAT", info.st_mode, info.st_size, int(info.st_mtime))
            except OSError:
                reply(b"STAT", 0, 0, 0)
        elif kind == b"LIST":
            directory = station_path(path)
            for name in (os.listdir(directory) if os.path.isdir(directory) else []):
                info = os.lstat(os.path.join(directory, name))
                reply(b"DENT", info.st_mode, info.st_size, int(info.st_mtime), len(name.encode()), data=name.encode())
            reply(b"DONE", 0, 0, 0, 0)
        elif kind == b"SEND":
            name, _, mode = path.rpartition(",")
            target = station_path(name)
            error = None
            try:
                os.makedirs(os.path.dirname(target), exist_ok=True)
                handle = open(target, "wb")
            except OSError as e:
                handle, error = None, str(e)
            while True:
                part, size = struct.unpack("<4sI", stream.read(8))
                if part != b"DATA":
                    break
                data = stream.read(size)
                if handle:
                    handle.write(data)
            if handle:
                handle.close()
                os.chmod(target, int(mode) & 0o7777)
                os.utime(target, (size, size))
            reply(b"OKAY", 0) if error is None else fail(error)
        elif kind == b"RECV":
            try:
                with open(station_path(path), "rb") as handle:
                    while True:
                        data = handle.read(64 * 1024)
                        if not data:
                            break
                        reply(b"DATA", len(data), data=data)
                reply(b"DONE", 0)
            except OSError as e:
                fail(str(e))
        else:
            fail("unknown sync request")
            return


def forward(stream, port):
    with socket.create_connection(("127.0.0.1", port)) as target:
        def upstream():
            try:
                while (data := stream.read_some()) is not None:
                    target.sendall(data)
            except (OSError, EOFError):
                pass
            target.close()

        threading.Thread(target=upstream, daemon=True).start()
        while data := target.recv(65536):
            stream.write(data)


class Server:
    def __init__(self):
        self.connections, self.listener = [], None

    def listen(self):
        self.listener = socket.socket()
        self.listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.listener.bind(("0.0.0.0", PORT))
        self.listener.listen(8)

    def restart(self, seconds, reboot=False):
        # shutdown() wakes the accept() that serve() is blocked in; close() alone would not.
        self.listener.shutdown(socket.SHUT_RDWR)
        self.listener.close()
        for connection in list(self.connections):
            connection.sock.shutdown(socket.SHUT_RDWR)
        if reboot:
            subprocess.run(["sh", os.path.join(os.path.dirname(os.path.abspath(__file__)), "world.sh"), "reboot"])
            if os.path.exists(ROOTED):
                os.remove(ROOTED)
        time.sleep(seconds)
        self.listen()

    def serve(self):
        self.listen()
        while True:
            try:
                sock, _ = self.listener.accept()
            except OSError:
                time.sleep(0.5)
                continue
            connection = Connection(sock, self)
            self.connections.append(connection)
            threading.Thread(target=self.finish, args=(connection,), daemon=True).start()

    def finish(self, connection):
        connection.serve()
        self.connections.remove(connection)


if __name__ == "__main__":
    Server().serve()
